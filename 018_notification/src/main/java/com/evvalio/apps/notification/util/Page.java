/*
 * Wraps a full list and slices one page from it when asked, without copying the list until then.
 */
package com.evvalio.apps.notification.util;

import java.util.ArrayList;
import java.util.List;

/**
 * 列表分页：从start开始取limit条
 */
public class Page<T> {

	private int start;
	private int limit;
	private List<T> list;

	public Page(int start, int limit, List<T> list) {
		this.start = start;
		this.limit = limit;
		this.list = list;
	}

	public List<T> getListModel() {
		// Clamps start into 0..size, so with 23 items, limit 10 and start 20 the page holds items
		// 20 to 22, and start 50 gives an empty page.
		int from = Math.min(Math.max(start, 0), list.size());
		return new ArrayList<T>(list.subList(from, Math.min(from + limit, list.size())));
	}

	public int getStart() {
		return start;
	}

	public int getLimit() {
		return limit;
	}

	public int getPageCount() {
		// Ceiling division, so 23 items with limit 10 give 3 pages; limit is expected to be
		// positive.
		return (list.size() + limit - 1) / limit;
	}
}
