/*
 * Turns a Date into display text. Very recent times are shown relatively; older times fall back to
 * a date form that omits the year or day when they match the current ones.
 */
package com.evvalio.apps.network.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 日期格式化
 */
public class DateUtils {

	public static String format(long time, String pattern) {
		return new SimpleDateFormat(pattern).format(new Date(time));
	}

	/** 今天的只显示时间，今年的显示月日，否则显示年月日 */
	public static String getAliasDate(Date date) {
		Calendar now = Calendar.getInstance();
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		// Only calendar fields are compared, so 23:59 yesterday already counts as a different day.
		if (c.get(Calendar.YEAR) != now.get(Calendar.YEAR)) {
			return format(date.getTime(), "yyyy-MM-dd HH:mm");
		}
		if (c.get(Calendar.DAY_OF_YEAR) != now.get(Calendar.DAY_OF_YEAR)) {
			return format(date.getTime(), "MM-dd HH:mm");
		}
		return format(date.getTime(), "HH:mm");
	}

	/** 刚刚、N分钟前、N小时前，一天以上显示日期 */
	public static String getFriendlytime(Date date) {
		// Whole minutes elapsed, with the division truncating; 90 seconds gives 1, shown as 1分钟前.
		long minutes = (System.currentTimeMillis() - date.getTime()) / 60000;
		if (minutes < 1) {
			return "刚刚";
		}
		if (minutes < 60) {
			return minutes + "分钟前";
		}
		if (minutes < 24 * 60) {
			// For example, 150 minutes gives 2小时前.
			return (minutes / 60) + "小时前";
		}
		return getAliasDate(date);
	}
}
