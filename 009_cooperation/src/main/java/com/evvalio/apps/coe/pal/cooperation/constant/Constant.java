/*
 * Shared string constants: this app's id, used to look up its context for logging, a sort key and
 * value, and the name Plugins registers the upgrade-log file processor under.
 */
package com.evvalio.apps.coe.pal.cooperation.constant;

public class Constant {


	/**
	 * 应用ID
	 */
	public static final String APP_ID = "com.evvalio.apps.coe.pal.cooperation";

	/**
	 * 排序的关键字
 	 */
	public static final String SORT_KEY = "sort";

	/**
	 * 小组排序的值
 	 */
	public static final String SORT_TEAM_NAME = "team";
	
	/**
	 * 小组/权限数据自动更新日志的DC名称
	 */
	public final static String TEAMWORK_UPGRADE_LOG = "teamworkUpgradeLog";
}
