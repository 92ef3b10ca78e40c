/*
 * Mutable bean for one shape setting within a workspace and method: a shape id plus one attribute
 * string, with plain accessors and no checks.
 */
package com.evvalio.apps.coe.pal.pal.repository.model;

import com.evvalio.bpms.commons.mvc.model.ModelBean;

/**
 * 空间下形状的配置(由PALRepositoryShapeConfigDao读写)
 */
public class PALRepositoryShapeConfigModel extends ModelBean {
	private String id;
	private String wsId;
	private String methodId;
	private String shapeId;
	/**
	 * A single free-form string; any structure inside it is left to the code that reads and writes
	 * it.
	 */
	private String attribute;
	/**
	 * Defaults to 0.
	 */
	private int orderIndex;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getWsId() {
		return wsId;
	}

	public void setWsId(String wsId) {
		this.wsId = wsId;
	}

	public String getMethodId() {
		return methodId;
	}

	public void setMethodId(String methodId) {
		this.methodId = methodId;
	}

	public String getShapeId() {
		return shapeId;
	}

	public void setShapeId(String shapeId) {
		this.shapeId = shapeId;
	}

	public String getAttribute() {
		return attribute;
	}

	public void setAttribute(String attribute) {
		this.attribute = attribute;
	}

	public int getOrderIndex() {
		return orderIndex;
	}

	public void setOrderIndex(int orderIndex) {
		this.orderIndex = orderIndex;
	}

}
