/*
 * Mutable bean for one property value of a process. It can be built empty or straight from a JSON
 * property object, and its getters and setters do no checks.
 */
package com.evvalio.apps.coe.pal.pal.repository.model;

import com.alibaba.fastjson.JSONObject;
import com.evvalio.bpms.commons.mvc.model.ModelBean;

/**
 * 流程的属性值(由PALRepositoryPropertyDao读写)
 */
public class PALRepositoryPropertyModel extends ModelBean {
	private String id;
	private String plId;
	private String propertyId;
	private String propertyName;
	private String propertyValue;
	private int orderIndex;

	/**
	 * Leaves every string null and orderIndex 0.
	 */
	public PALRepositoryPropertyModel() {
	}

	/**
	 * 由属性json(id,name,value)创建
	 */
	public PALRepositoryPropertyModel(String id, String plId, JSONObject property, int orderIndex) {
		this.id = id;
		this.plId = plId;
		// A null property object throws NullPointerException here; a missing id or name key leaves
		// that field null.
		this.propertyId = property.getString("id");
		this.propertyName = property.getString("name");
		// A missing or JSON-null value becomes an empty string. For example,
		// {"id":"p1","name":"Owner"} gives propertyId p1, propertyName Owner and propertyValue "".
		this.propertyValue = property.getString("value") == null ? "" : property.getString("value");
		this.orderIndex = orderIndex;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getPlId() {
		return plId;
	}

	public void setPlId(String plId) {
		this.plId = plId;
	}

	public String getPropertyId() {
		return propertyId;
	}

	public void setPropertyId(String propertyId) {
		this.propertyId = propertyId;
	}

	public String getPropertyName() {
		return propertyName;
	}

	public void setPropertyName(String propertyName) {
		this.propertyName = propertyName;
	}

	public String getPropertyValue() {
		return propertyValue;
	}

	public void setPropertyValue(String propertyValue) {
		this.propertyValue = propertyValue;
	}

	public int getOrderIndex() {
		return orderIndex;
	}

	public void setOrderIndex(int orderIndex) {
		this.orderIndex = orderIndex;
	}

}
