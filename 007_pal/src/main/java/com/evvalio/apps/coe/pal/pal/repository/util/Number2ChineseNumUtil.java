/*
 * Converts a string of decimal digits to Chinese numerals, walking left to right with a place unit
 * per position and writing one 零 for each run of zeros between non-zero digits; an all-zero input
 * gives 零.
 */
package com.evvalio.apps.coe.pal.pal.repository.util;

/**
 * 阿拉伯数字转中文数字,如 "12" 转为 "十二","105" 转为 "一百零五"
 */
public class Number2ChineseNumUtil {

	private static final String[] DIGITS = { "零", "一", "二", "三", "四", "五", "六", "七", "八", "九" };

	private static final String[] UNITS = { "", "十", "百", "千", "万", "十", "百", "千", "亿" };

	public static String convertChineseStr(String number) {
		String num = number.trim();
		StringBuilder result = new StringBuilder();
		int len = num.length();
		boolean zero = false;
		for (int i = 0; i < len; i++) {
			int d = num.charAt(i) - '0';
			int unit = len - i - 1;
			if (d == 0) {
				zero = true;
				// 万 and 亿 are written even when their own digit is 0: "100000" gives 十 then 万,
				// i.e. 十万. Inputs longer than nine digits index past UNITS and throw
				// ArrayIndexOutOfBoundsException.
				if (unit == 4 || unit == 8) {
					result.append(UNITS[unit]);
				}
				continue;
			}
			if (zero && result.length() > 0) {
				result.append(DIGITS[0]);
			}
			zero = false;
			// "一十二"读作"十二"
			if (!(d == 1 && unit % 4 == 1 && i == 0)) {
				result.append(DIGITS[d]);
			}
			result.append(UNITS[unit]);
		}
		return result.length() == 0 ? DIGITS[0] : result.toString();
	}
}
