/*
 * Static helpers that convert between dates and strings. Each call builds a new SimpleDateFormat,
 * so no formatter state is shared between calls or threads.
 */
package com.evvalio.apps.addons.xpages.util;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 日期与字符串的转换
 */
public class DateUtils {

	/**
	 * 按格式取当前时间，如 yyyy-MM-dd HH:mm:ss
	 */
	public static String getCurrentDate(String pattern) {
		// An invalid pattern makes the SimpleDateFormat constructor throw
		// IllegalArgumentException, and none of these methods catch it.
		return new SimpleDateFormat(pattern).format(new Date());
	}

	/**
	 * 按格式把时间转成字符串，时间为空时返回空串
	 */
	public static String format(Date date, String pattern) {
		if (date == null) {
			return "";
		}
		return new SimpleDateFormat(pattern).format(date);
	}

	/**
	 * 按格式把字符串转成时间，字符串为空或不符合格式时返回null
	 */
	public static Timestamp strToTimeStamp(String str, String pattern) {
		if (str == null || str.trim().isEmpty()) {
			return null;
		}
		try {
			// The input is trimmed before parsing. SimpleDateFormat is lenient by default, so
			// out-of-range fields roll over: month 13 becomes January of the next year.
			return new Timestamp(new SimpleDateFormat(pattern).parse(str.trim()).getTime());
		} catch (ParseException e) {
			// A parse failure is printed and returned as null, the same result as blank input.
			e.printStackTrace();
			return null;
		}
	}
}
