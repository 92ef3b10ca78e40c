/*
 * Extracts topics and user addresses from text with three regexes. Each public method runs find,
 * which keeps each distinct match once, in first-seen order, and returns an empty list for null
 * content.
 */
package com.evvalio.apps.network.util;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 动态内容中的话题(#话题#)和@人员(@姓名<账户>)匹配
 */
public class PatternUtil {
	private static final Pattern TOPIC = Pattern.compile("#[^#\\s]+#");
	private static final Pattern AT_USER = Pattern.compile("@([^@<>\\s]+<[^<>\\s]+>)");
	/**
	 * Matches a name<account> pair only at the start of the text or after whitespace, > or ;, and
	 * never directly after @. This skips addresses already matched by AT_USER.
	 */
	private static final Pattern USER = Pattern.compile("(?<!@)(?<![^\\s>;])([^@<>\\s;]+<[^<>\\s]+>)");

	/** 话题，如 #周报# */
	public static List<String> matcherTopic(String content) {
		return find(TOPIC, content, 0);
	}

	/** @后面的人员地址，如 "@张三<zhangsan>" 得到 "张三<zhangsan>" */
	public static List<String> matcherAtUserAliasName(String content) {
		return find(AT_USER, content, 1);
	}

	/** 不带@的人员地址，如 "张三<zhangsan>" */
	public static List<String> matcherUserAliasName(String content) {
		return find(USER, content, 1);
	}

	/** @后面的人员地址，以空格分隔 */
	public static String matcherAtUserAliasNameStr(String content) {
		// Produces an empty string when nothing matches.
		return String.join(" ", matcherAtUserAliasName(content));
	}

	private static List<String> find(Pattern p, String content, int group) {
		List<String> list = new ArrayList<String>();
		if (content == null) {
			return list;
		}
		Matcher m = p.matcher(content);
		while (m.find()) {
			if (!list.contains(m.group(group))) {
				list.add(m.group(group));
			}
		}
		return list;
	}
}
