/*
 * Sorts a list in place by one property, read reflectively through its public getter. A new
 * comparator is built for each call.
 */
package com.evvalio.apps.addons.xpages.util;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 按对象的属性（通过get方法读取）对列表排序，sort为asc升序，desc降序，空值排在最前
 */
public class SortListUtil {

	public static <T> void sort(List<T> list, final String field, final String sort) {
		// A null list or one with fewer than two items returns untouched, so value() is never
		// reached for it.
		if (list == null || list.size() < 2) {
			return;
		}
		Comparator<T> comparator = new Comparator<T>() {
			@SuppressWarnings({ "unchecked", "rawtypes" })
			public int compare(T o1, T o2) {
				Comparable v1 = (Comparable) value(o1, field);
				Comparable v2 = (Comparable) value(o2, field);
				if (v1 == null || v2 == null) {
					// Two nulls tie. With desc, the reversed comparator moves nulls to the end
					// instead of the front.
					return v1 == v2 ? 0 : (v1 == null ? -1 : 1);
				}
				// Property values must be mutually comparable; mixing types such as String and
				// Integer throws ClassCastException during the sort.
				return v1.compareTo(v2);
			}
		};
		// Any sort value other than desc, in any case and including null, sorts ascending.
		if ("desc".equalsIgnoreCase(sort)) {
			comparator = Collections.reverseOrder(comparator);
		}
		Collections.sort(list, comparator);
	}

	private static Object value(Object o, String field) {
		try {
			// For field "orderIndex" this calls getOrderIndex(). An empty field fails at charAt.
			// That failure, and any other reflection or getter exception, is rethrown as
			// IllegalArgumentException.
			Method m = o.getClass().getMethod("get" + Character.toUpperCase(field.charAt(0)) + field.substring(1));
			return m.invoke(o);
		} catch (Exception e) {
			throw new IllegalArgumentException("无法读取属性" + field + ":" + o.getClass().getName(), e);
		}
	}
}
