package com.evvalio.apps.coe.pal.processlist.util;

public class UtilString {
	//要处理的敏感字符
	public static final String[] placSrc = { "'", "_", "%" };

	// oracle处理敏感字符
	public static final String[] placTar = { "''", "\\_", "\\%" };

	// mysql处理敏感字符
	public static final String[] placTarMySql = { "''", "\\\\_", "\\\\%" };

	/**
	 * 处理sql敏感字符
	 * @param str 源字符串
	 * @param isMysql true为mysql的时候特殊处理
	 * @return 返回
	 */
	public static String replaceSqlStr(String str, boolean isMysql) {
		String sent = "";
		sent = str;
		if (isMysql) {
			sent = replaceSqlStr(str.replace("\\", "\\\\\\\\"), placTarMySql);
		} else {
			sent = replaceSqlStr(str, placTar);
		}
		return sent;
	}

	/**
	 * 处理sql敏感字符
	 * @param str 处理的字符串
	 * @param array 处理规则，array的元素与placSrc的元素一一对应
	 * @return 返回
	 */
	private static String replaceSqlStr(String str, String[] array) {
		String sent = "";
		sent = str;
		// Replacements run in array order. "'" comes first, so later replacements never add quotes
		// that would be doubled again.
		for (int i = 0, size = placSrc.length; i < size; i++) {
			sent = sent.replace(placSrc[i], array[i]);
		}
		return sent;
	}

	/**
	 * 判断是否包含sql敏感字符
	 * @param state 判断的字符串
	 * @return 返回
	 */
	public static boolean containSpecialChar(String state) {
		boolean right = false;
		for (int i = 0, size = placSrc.length; i < size; i++) {
			// A null state throws a NullPointerException.
			if (state.indexOf(placSrc[i]) != -1) {
				right = true;
				break;
			}
		}
		return right;
	}
}
