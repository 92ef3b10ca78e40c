package com.evvalio.apps.workbench.model;

import java.util.Map;

/**
 * One task list type with its display name, position, hidden flag, extra column text and its
 * columns.
 */
public class TaskoptionModel {
	private int index;
	private String type;
	private String typeName;
	private boolean hidden;
	private String extColumn;
	/**
	 * Keyed by Integer. The getter returns the stored map itself, so a caller's changes show here;
	 * it stays null until set.
	 */
	private Map<Integer, ColumnModel> columns;

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getTypeName() {
		return typeName;
	}

	public void setTypeName(String typeName) {
		this.typeName = typeName;
	}

	public boolean isHidden() {
		return hidden;
	}

	public void setHidden(boolean hidden) {
		this.hidden = hidden;
	}

	public String getExtColumn() {
		return extColumn;
	}

	public void setExtColumn(String extColumn) {
		this.extColumn = extColumn;
	}

	public Map<Integer, ColumnModel> getColumns() {
		return columns;
	}

	public void setColumns(Map<Integer, ColumnModel> columns) {
		this.columns = columns;
	}
}
