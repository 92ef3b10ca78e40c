/*
 * Pairs a sheet row number with the text of each cell in that row. Both are set only in the
 * constructor and read through getters.
 */
package com.evvalio.apps.coe.pal.batch.web.create.process.model;

import java.util.List;

/**
 * 流程清单Excel中的一行：行号（从1起）和各列的文本值
 */
public class ExcelRowModel {

	private int row;
	private List<String> rowData;

	public ExcelRowModel(int row, List<String> rowData) {
		this.row = row;
		this.rowData = rowData;
	}

	public int getRow() {
		return row;
	}

	public List<String> getRowData() {
		return rowData;
	}
}
