/*
 * Two static string helpers, each turning null into "" before it replaces characters.
 */
package com.evvalio.apps.coe.pal.util;

/**
 * 字符串处理：页面显示的特殊字符转义、文件名中的非法字符替换
 */
public class StringHandleUtil {

	/**
	 * HTML特殊字符转义，null为空串
	 */
	public static String replaceSpecialChart(String str) {
		if (str == null) {
			return "";
		}
		// & is replaced first; if it came later, the &lt; produced here would become &amp;lt;.
		return str.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
	}

	/**
	 * 文件名中不允许的字符（\ / : * ? " < > |）替换为replacement
	 */
	public static String filenameFilter(String name, String replacement) {
		if (name == null) {
			return "";
		}
		// Each forbidden character is replaced on its own, e.g. a:b?c with "_" gives a_b_c.
		return name.replaceAll("[\\\\/:*?\"<>|]", replacement);
	}
}
