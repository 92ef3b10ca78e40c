/*
 * Holds one static string check for report output.
 */
package com.evvalio.apps.coe.pal.pal.output.util;

/**
 * 报告输出的工具
 */
public class OutputUtil {

	/**
	 * 是否为正整数（如流程序号"12"）
	 */
	public static boolean isPositiveInteger(String str) {
		// "007" passes; "0", "-1" and "" fail.
		return str != null && str.matches("0*[1-9]\\d*");
	}
}
