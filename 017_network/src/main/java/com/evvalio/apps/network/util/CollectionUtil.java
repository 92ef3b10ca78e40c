/*
 * Computes the symmetric difference of two collections in first-seen order without duplicates; for
 * example, [1,2,2,3] and [2,4] give [1,3,4].
 */
package com.evvalio.apps.network.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * 集合辅助类
 */
public class CollectionUtil {

	/**
	 * 两个集合的差异：只在其中一个集合里出现的元素
	 */
	public static <T> Collection<T> getDiffent(Collection<T> a, Collection<T> b) {
		Set<T> diff = new LinkedHashSet<T>();
		for (T t : a) {
			if (!b.contains(t)) {
				diff.add(t);
			}
		}
		for (T t : b) {
			if (!a.contains(t)) {
				diff.add(t);
			}
		}
		return new ArrayList<T>(diff);
	}
}
