/*
 * Bean for one connection inside a model. It holds an id, the owning model id, a target id toId
 * and an ordered list of PositionModel points.
 */
package com.evvalio.apps.coe.pal.datamigration.aris.model;

import java.util.List;

/**
 * ARIS导出XML中模型里的一条连线（CxnOcc）：起点对象引用ID、终点对象引用ID和折点
 */
public class CxnOccModel {

	private String id;
	private String modelId;
	private String toId;
	/**
	 * Null until set. The setter stores the caller's list itself, so later changes to that list
	 * show through here.
	 */
	private List<PositionModel> positionList;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getModelId() {
		return modelId;
	}

	public void setModelId(String modelId) {
		this.modelId = modelId;
	}

	public String getToId() {
		return toId;
	}

	public void setToId(String toId) {
		this.toId = toId;
	}

	public List<PositionModel> getPositionList() {
		return positionList;
	}

	public void setPositionList(List<PositionModel> positionList) {
		this.positionList = positionList;
	}
}
