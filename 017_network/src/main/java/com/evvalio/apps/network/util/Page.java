/*
 * Cuts one page out of a full list when constructed, and keeps counts and a separately replaceable
 * display list.
 */
package com.evvalio.apps.network.util;

import java.util.ArrayList;
import java.util.List;

/**
 * 分页：从第start条记录起取limit条
 */
public class Page<T> {
	private int start;
	private int limit;
	private int total;
	private int pageCount;
	private List<T> listModel;
	private List<?> list;

	public Page(int start, int limit, List<T> all) {
		this.start = start < 0 ? 0 : start;
		this.limit = limit;
		this.total = all == null ? 0 : all.size();
		// Ceiling division, so 25 records with limit 10 give 3 pages; a limit of 0 or less means
		// one page holding everything from start onward.
		this.pageCount = limit > 0 ? (total + limit - 1) / limit : 1;
		int end = limit > 0 ? Math.min(total, this.start + limit) : total;
		// A start past the end yields an empty page instead of a subList error; a null list gives
		// total 0, so it also ends here.
		this.listModel = this.start >= end ? new ArrayList<T>() : new ArrayList<T>(all.subList(this.start, end));
		this.list = this.listModel;
	}

	public int getStart() {
		return start;
	}

	public int getLimit() {
		return limit;
	}

	public int getTotal() {
		return total;
	}

	public int getPageCount() {
		return pageCount;
	}

	/** 当前页的记录 */
	public List<T> getListModel() {
		return listModel;
	}

	/** 当前页转换后的数据（页面显示用） */
	public List<?> getList() {
		return list;
	}

	public void setList(List<?> list) {
		this.list = list;
	}
}
