/*
 * Formats epoch milliseconds as yyyy-MM-dd HH:mm:ss in the JVM's default time zone, building a new
 * formatter on each call.
 */
package com.evvalio.apps.notification.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtils {

	/**
	 * 格式化为 yyyy-MM-dd HH:mm:ss
	 */
	public static String formatDateTime(long time) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(time));
	}
}
