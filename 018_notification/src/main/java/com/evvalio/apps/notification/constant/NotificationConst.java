/*
 * Shared string constants for the notification app: its id, message levels, read-flag values and a
 * user-profile key.
 */
package com.evvalio.apps.notification.constant;

public interface NotificationConst {

	String	APP_NOTIFICATION			= "com.evvalio.apps.notification";

	String	LEVEL_INFO					= "i";
	String	LEVEL_ERR					= "e";
	String	LEVEL_WARN					= "w";

	String	READED_N					= "0";
	String	READED_Y					= "1";
	
	String	USERPROFILE_SOUND_TIPS		= "notificationSoundTips";
}
