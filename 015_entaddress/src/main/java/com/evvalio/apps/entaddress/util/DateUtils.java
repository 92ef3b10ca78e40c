/*
 * Formats the current local time as text, creating a new SimpleDateFormat on each call so that
 * concurrent calls share no formatter state.
 */
package com.evvalio.apps.entaddress.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtils {
	/**
	 * 当前日期,如 2024-01-31
	 */
	public static String getCurrentDate() {
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
	}

	/**
	 * 当前日期时间,如 2024-01-31 08:30:00
	 */
	public static String getCurrentDateTime() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}
}
