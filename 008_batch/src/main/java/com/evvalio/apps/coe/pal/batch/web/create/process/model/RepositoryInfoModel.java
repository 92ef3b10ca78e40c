/*
 * Mutable bean for one process during list checking. It is filled through setters and read back
 * through getters, with no logic of its own. The palModel and excelModel flags record which source
 * supplied the entry, and excelRowModel can keep the sheet row it came from. The fields result,
 * checkResult, rowOk and rowMsg carry the outcome of the check for that entry.
 */
package com.evvalio.apps.coe.pal.batch.web.create.process.model;

import com.alibaba.fastjson.JSONArray;

import java.util.List;

/**
 * 流程清单校验中的一个流程：名称、方法、上级、路径，来自PAL（palModel）和/或Excel（excelModel），
 * 校验结果result：blank、repeat、noMatch、add、update
 */
public class RepositoryInfoModel {

	private String id;
	private String name;
	private String methodId;
	private String methodName;
	private String parentId;
	private String parentName;
	/**
	 * The path is stored twice, as a list of ids here and a list of names below. The bean does not
	 * check that the two lists have the same length.
	 */
	private List<String> pathId;
	private List<String> pathName;
	/**
	 * Each flag is set on its own, so both can be true at once. The bean does not require either
	 * one to be true.
	 */
	private boolean palModel;
	private boolean excelModel;
	private ExcelRowModel excelRowModel;
	/**
	 * This is a free string, so a value outside the class comment's list is accepted without any
	 * check.
	 */
	private String result;
	/**
	 * This field has no initializer, so it stays null until setCheckResult is called.
	 */
	private JSONArray checkResult;
	/**
	 * A primitive boolean, so a new bean reads false here until the caller sets it.
	 */
	private boolean rowOk;
	private String rowMsg;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getMethodId() {
		return methodId;
	}

	public void setMethodId(String methodId) {
		this.methodId = methodId;
	}

	public String getMethodName() {
		return methodName;
	}

	public void setMethodName(String methodName) {
		this.methodName = methodName;
	}

	public String getParentId() {
		return parentId;
	}

	public void setParentId(String parentId) {
		this.parentId = parentId;
	}

	public String getParentName() {
		return parentName;
	}

	public void setParentName(String parentName) {
		this.parentName = parentName;
	}

	public List<String> getPathId() {
		return pathId;
	}

	public void setPathId(List<String> pathId) {
		this.pathId = pathId;
	}

	public List<String> getPathName() {
		return pathName;
	}

	public void setPathName(List<String> pathName) {
		this.pathName = pathName;
	}

	public boolean isPalModel() {
		return palModel;
	}

	public void setPalModel(boolean palModel) {
		this.palModel = palModel;
	}

	public boolean isExcelModel() {
		return excelModel;
	}

	public void setExcelModel(boolean excelModel) {
		this.excelModel = excelModel;
	}

	public ExcelRowModel getExcelRowModel() {
		return excelRowModel;
	}

	public void setExcelRowModel(ExcelRowModel excelRowModel) {
		this.excelRowModel = excelRowModel;
	}

	public String getResult() {
		return result;
	}

	public void setResult(String result) {
		this.result = result;
	}

	public JSONArray getCheckResult() {
		return checkResult;
	}

	public void setCheckResult(JSONArray checkResult) {
		this.checkResult = checkResult;
	}

	public boolean isRowOk() {
		return rowOk;
	}

	public void setRowOk(boolean rowOk) {
		this.rowOk = rowOk;
	}

	public String getRowMsg() {
		return rowMsg;
	}

	public void setRowMsg(String rowMsg) {
		this.rowMsg = rowMsg;
	}
}
