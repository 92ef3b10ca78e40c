/*
 * Bean for one shape row of the model import sheet. The fixed columns go through their setters.
 * Each remaining cell is appended to expandArr as a JSON object.
 */
package com.evvalio.apps.coe.pal.batch.web.create.shape.model;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * 模型导入Excel中的一行（一个形状）：模型、形状名称/类型、流程分支、形状编号，其余列为扩展属性单元格
 */
public class CellObject {

	private String modelName;
	private String modelType;
	private String shapeName;
	private String shapeType;
	private String shapeBranch;
	private String shapeNum;
	/**
	 * The array is created eagerly, so addExpandArr never meets null. getExpandArr returns this
	 * same array, so edits made through it change the bean.
	 */
	private JSONArray expandArr = new JSONArray();

	public String getModelName() {
		return modelName;
	}

	public void setModelName(String modelName) {
		this.modelName = modelName;
	}

	public String getModelType() {
		return modelType;
	}

	public void setModelType(String modelType) {
		this.modelType = modelType;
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

	public String getShapeNum() {
		return shapeNum;
	}

	public void setShapeNum(String shapeNum) {
		this.shapeNum = shapeNum;
	}

	public JSONArray getExpandArr() {
		return expandArr;
	}

	/**
	 * Cells are appended in call order, so the array keeps the order in which the caller walks the
	 * columns. Duplicate cells are kept.
	 */
	public void addExpandArr(JSONObject cell) {
		expandArr.add(cell);
	}
}
