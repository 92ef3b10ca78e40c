/*
 * String helpers for shortening text with "..", removing whitespace, and escaping text for SQL
 * literals and LIKE patterns. placSrc lists the special characters. placTar and placTarMySql hold
 * their replacements at the same positions. convertSign is the quote-doubling step that
 * CoePropertyUtil uses to build its where clause.
 */
package com.evvalio.apps.coe.pal.system.util;

import com.evvalio.bpms.util.UtilString;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtil {
	/**
	 * The replacement arrays must be at least this long and in this order, because replaceSqlStr
	 * walks them by this array's index.
	 */
	public static final String[] placSrc = new String[] { "'", "_", "%", "-" };
	public static final String[] placTar = new String[] { "''", "\\_", "\\%",
			"\\-" };
	/**
	 * The Java literals here hold two backslashes. For example, a_b becomes a\\_b for MySQL and
	 * a\_b otherwise.
	 */
	public static final String[] placTarMySql = new String[] { "''", "\\\\_",
			"\\\\%", "\\\\-" };

	public static String cutString(String str, int length) {
		if (str == null)
			return "";
		// Shortens only when length is above 2. For example, ("abcdef", 3) gives abc.., and the
		// ".." is not counted in length.
		if ((str.length() > length) && (length > 2))
			return str.substring(0, length) + "..";
		return str;
	}

	public static String cutStringFromRight(String str, int length) {
		if (str == null)
			return "";
		// Keeps the right end instead. For example, ("abcdef", 3) gives ..def.
		if ((str.length() > length) && (length > 2))
			return ".." + str.substring(str.length() - length);
		return str;
	}

	public static String cutString(String str, int leftLength, int rightLength) {
		if (str == null)
			return "";
		if (leftLength < 0)
			leftLength = 0;
		if (rightLength < 0)
			rightLength = 0;
		// Both sides must be positive after negatives are set to 0. For example, ("abcdefgh", 2,
		// 3) gives ab..fgh.
		if ((str.length() > leftLength + rightLength) && (leftLength > 0)
				&& (rightLength > 0))
			return str.substring(0, leftLength) + ".."
					+ str.substring(str.length() - rightLength);
		return str;
	}

	public static String replaceBlank(String str) {
		String dest = "";
		if (str != null) {
			// \s* also matches empty runs, which replaceAll leaves alone, so every whitespace char
			// is removed. For example, "a b\tc" gives abc. Null gives an empty string.
			Pattern p = Pattern.compile("\\s*|\t|\r|\n");
			Matcher m = p.matcher(str);
			dest = m.replaceAll("");
		}
		return dest;
	}

	public static String replaceSqlStr(String str, boolean isMysql) {
		String sent = "";
		sent = str;
		if (isMysql)
			sent = replaceSqlStr(str, placTarMySql);
		else
			sent = replaceSqlStr(str, placTar);
		return sent;
	}

	private static String replaceSqlStr(String str, String[] array) {
		String sent = "";
		sent = str;
		int size = placSrc.length;
		for (int i = 0; i < size; i++) {
			// The quote is doubled first. The backslashes added after it are not among the source
			// characters, so no later step rewrites them.
			sent = sent.replace(placSrc[i], array[i]);
		}
		return sent;
	}

	/**
	 * The argument must be non-null. Returns true as soon as any of ' _ % - is found.
	 */
	public static boolean containSpecialChar(String state) {
		boolean right = false;
		int size = placSrc.length;
		for (int i = 0; i < size; i++) {
			if (state.indexOf(placSrc[i]) != -1) {
				right = true;
				break;
			}
		}
		return right;
	}

	public static String convertSign(String value) {
		if (value == null)
			return null;
		// Doubles single quotes only, so O'Neil becomes O''Neil. Null passes through.
		if (value.indexOf('\'') > -1)
			value = new UtilString(value).replace("'", "''");
		return value;
	}
}
