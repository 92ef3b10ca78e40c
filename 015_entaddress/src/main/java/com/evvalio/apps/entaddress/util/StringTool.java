/*
 * Converts Chinese text to pinyin with pinyin4j and joins string arrays. Both conversions output
 * uppercase without tone marks and take only the first reading of a character with several
 * pronunciations.
 */
package com.evvalio.apps.entaddress.util;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

public class StringTool {
	/**
	 * Concatenates the full pinyin of each character. Characters with no pinyin, such as digits or
	 * Latin letters, are dropped, so "张3" gives "ZHANG".
	 */
	public static String chineseToPinyin(String chinese) {
		if (chinese == null || "".equals(chinese)) {
			return "";
		}
		String str = "";
		char[] cs = chinese.toCharArray();

		HanyuPinyinOutputFormat hpof = new HanyuPinyinOutputFormat();
		hpof.setCaseType(HanyuPinyinCaseType.UPPERCASE);//设置大小写格式   
		hpof.setToneType(HanyuPinyinToneType.WITHOUT_TONE);//设置声调    
		hpof.setVCharType(HanyuPinyinVCharType.WITH_U_UNICODE);//设置ü的输出格式
		try {
			for (int i = 0; i < cs.length; i++) {
				String[] strs = PinyinHelper.toHanyuPinyinStringArray(cs[i], hpof);
				if (strs != null) {
					str += strs[0];
				}
			}
		} catch (BadHanyuPinyinOutputFormatCombination e) {
			e.printStackTrace();
		}
		return str;
	}
	
	/**
	 * Unlike chineseToPinyin, characters without pinyin are kept, and the whole result is
	 * uppercased, so "张san" gives "ZSAN".
	 */
	public static String chineseToInitial(String chinese) {
		if (chinese == null || "".equals(chinese)) {
			return "";
		}
		String str = "";
		char[] cs = chinese.toCharArray();

		HanyuPinyinOutputFormat hpof = new HanyuPinyinOutputFormat();
		hpof.setCaseType(HanyuPinyinCaseType.UPPERCASE);//设置大小写格式   
		hpof.setToneType(HanyuPinyinToneType.WITHOUT_TONE);//设置声调    
		hpof.setVCharType(HanyuPinyinVCharType.WITH_U_UNICODE);//设置ü的输出格式
		try {
			for (int i = 0; i < cs.length; i++) {
				String[] strs = PinyinHelper.toHanyuPinyinStringArray(cs[i], hpof);
				if (strs != null) {
					str += strs[0].substring(0, 1);
				}else{
					str += cs[i];
				}
			}
		} catch (BadHanyuPinyinOutputFormatCombination e) {
			e.printStackTrace();
		}
		return str.toUpperCase();
	}
	
	/**    
	 * 字符串数组内容组合
	 * @param array
	 * @param sign
	 * @return 
	 */
	public static String arrayToString(String[] array, String sign)
	{
		// A null array is treated as empty and yields an empty string.
		if (array == null) {
			array = new String[0];
		}
		StringBuffer sb = new StringBuffer();
		for (String str : array) {
			sb.append(str).append(sign);
		}
		if (sb.length() == 0) {
			return "";
		}
		// Cuts off the trailing separator: {"a","b"} with "," builds "a,b," and returns "a,b". A
		// null element is written as "null".
		return sb.substring(0, sb.length() - sign.length());
	}
}
