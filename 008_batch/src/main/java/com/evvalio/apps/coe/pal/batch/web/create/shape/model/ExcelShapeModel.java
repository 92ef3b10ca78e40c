/*
 * Plain bean for one row of the shape sheet. It holds the parsed fixed columns next to the full
 * list of cell texts in rowData. All fields start as 0 or null and are filled by setters. No field
 * is derived from another, so the caller must keep the split-out columns consistent with rowData.
 */
package com.evvalio.apps.coe.pal.batch.web.create.shape.model;

import java.util.List;

/**
 * 模型形状Excel中的一行：行号、模型名称/类型、形状名称/类型、流程分支、形状编号和整行数据
 */
public class ExcelShapeModel {

	/**
	 * Stored exactly as the caller passes it; the bean neither checks nor offsets it.
	 */
	private int row;
	private String repositoryName;
	private String repositoryType;
	private String shapeName;
	private String shapeType;
	private String shapeBranch;
	private String shapeNo;
	/**
	 * Holds the whole row, including the columns that are also split out into the fields above.
	 */
	private List<String> rowData;

	public int getRow() {
		return row;
	}

	public void setRow(int row) {
		this.row = row;
	}

	public String getRepositoryName() {
		return repositoryName;
	}

	public void setRepositoryName(String repositoryName) {
		this.repositoryName = repositoryName;
	}

	public String getRepositoryType() {
		return repositoryType;
	}

	public void setRepositoryType(String repositoryType) {
		this.repositoryType = repositoryType;
	}

	public String getShapeName() {
		return shapeName;
	}

	public void setShapeName(String shapeName) {
		this.shapeName = shapeName;
	}

	public String getShapeType() {
		return shapeType;
	}

	public void setShapeType(String shapeType) {
		this.shapeType = shapeType;
	}

	public String getShapeBranch() {
		return shapeBranch;
	}

	public void setShapeBranch(String shapeBranch) {
		this.shapeBranch = shapeBranch;
	}

	public String getShapeNo() {
		return shapeNo;
	}

	public void setShapeNo(String shapeNo) {
		this.shapeNo = shapeNo;
	}

	public List<String> getRowData() {
		return rowData;
	}

	public void setRowData(List<String> rowData) {
		this.rowData = rowData;
	}
}
