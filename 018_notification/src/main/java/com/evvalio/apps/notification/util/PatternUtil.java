/*
 * Pulls @-mentions of the form name<alias>, #topic# tags and http(s) links out of text with
 * regular expressions. Each extractor returns distinct matches in first-seen order, using a find
 * loop with a linear duplicate check. matcherAtUserAliasNameStr builds on matcherAtUserAliasName,
 * and main only prints sample results.
 */
package com.evvalio.apps.notification.util;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PatternUtil {

	public static List<String> matcherAtUserAliasName(String content) {
		// Name and alias may each contain word characters, hyphens, spaces and CJK ideographs; for
		// example, "@zhaoliu<赵六>" yields "zhaoliu<赵六>" once the @ is stripped.
		Pattern pattern = Pattern.compile("@[\u4e00-\u9fa5\\w\\d- ]{1,}<[\u4e00-\u9fa5\\w\\d- ]{1,}>");
		Matcher matcher = pattern.matcher(content);
		List<String> list = new ArrayList<String>();
		while (matcher.find()) {
			String temp = matcher.group().replace("@", "");
			if (!list.contains(temp))
				list.add(temp);
		}
		return list;
	}

	public static List<String> matcherUserAliasName(String content) {
		// With no leading @ required, any name<alias> pair counts, so plain "aaa<ddd>" in the text
		// is returned too.
		Pattern pattern = Pattern.compile("[\u4e00-\u9fa5\\w\\d- ]{1,}<[\u4e00-\u9fa5\\w\\d- ]{1,}>");
		Matcher matcher = pattern.matcher(content);
		List<String> list = new ArrayList<String>();
		while (matcher.find()) {
			String temp = matcher.group().replace("@", "");
			if (!list.contains(temp))
				list.add(temp);
		}
		return list;
	}

	public static String matcherAtUserAliasNameStr(String content) {
		List<String> list = matcherAtUserAliasName(content);
		String result = "";
		for (String val : list) {
			result += val + " ";
		}
		// Drops the single trailing space left by the loop; an empty list gives an empty result.
		result = result.length() > 0 ? result.substring(0, result.length() - 1) : result;
		return result;
	}

	public static List<String> matcherTopic(String content) {
		// Spaces are allowed between the hashes, so "#是大法3师d   #" is returned as one topic, spaces
		// included.
		return matcher(content, "#[\u4e00-\u9fa5\\w\\d- ]{1,}#");
	}

	public static List<String> matcherLink(String content) {
		// A match can begin inside a word, starting at "http", and it runs up to the next
		// whitespace character.
		return matcher(content, "https?://[^\\s]{1,}");
	}

	/**
	 * content must be non-null for the matcher; regExp is compiled anew on every call.
	 */
	public static List<String> matcher(String content, String regExp) {
		Pattern pattern = Pattern.compile(regExp);
		Matcher matcher = pattern.matcher(content);
		List<String> list = new ArrayList<String>();
		while (matcher.find()) {
			String temp = matcher.group();
			if (!list.contains(temp))
				list.add(temp);
		}
		return list;
	}

	/**
	 * Prints sample extraction results and wraps each found topic in span tags for display.
	 */
	public static void main(String[] args) {

		String str = "@zhaoliu<赵六> @lisi<李斯>@zhangsan2<张三2> ss@管理员 @admin  ,aaa<ddd>";
		List<String> list = PatternUtil.matcherUserAliasName(str);
		System.out.println(list);
		str = PatternUtil.matcherAtUserAliasNameStr(str);
		System.out.println(str);

		str = "#今天星期五# 圣诞快乐 #是大法3师d   #     #圣诞节# 随碟附送雷锋精神点击发送 ";
		list = PatternUtil.matcherTopic(str);
		System.out.println(list);
		for (String s : list) {
			str = str.replace(s, "<span>" + s + "</span>");
		}
		System.out.println(str);
		str=str.replace("#", "%");
		System.out.println(str);
		
		
		str = "sshttp://www.vendor.example sdfsdfsdf";
		 list = PatternUtil.matcherLink(str);
		System.out.println(list);
		 
	}

}
