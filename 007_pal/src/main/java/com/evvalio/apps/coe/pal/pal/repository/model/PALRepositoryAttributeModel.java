/*
 * Mutable bean for one attribute setting, tying an attribute id, name, value, category and type to
 * a workspace id and a method id. Every field has a plain getter and setter with no validation;
 * strings start null and orderIndex starts at 0.
 */
package com.evvalio.apps.coe.pal.pal.repository.model;

import com.evvalio.bpms.commons.mvc.model.ModelBean;

/**
 * 空间下文件属性的配置(表APP_ACT_COE_PAL_ATTR的一行)
 */
public class PALRepositoryAttributeModel extends ModelBean {
	private String id;
	private String wsId;
	private String methodId;
	private String attrId;
	private String attrName;
	private String attrValue;
	private String category;
	private String type;
	/**
	 * Held as a String, not a boolean, so callers compare its text; this class neither restricts
	 * nor converts the value.
	 */
	private String isDelete;
	/**
	 * Plain int with default 0; nothing here keeps indexes unique or contiguous.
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

	public String getAttrId() {
		return attrId;
	}

	public void setAttrId(String attrId) {
		this.attrId = attrId;
	}

	public String getAttrName() {
		return attrName;
	}

	public void setAttrName(String attrName) {
		this.attrName = attrName;
	}

	public String getAttrValue() {
		return attrValue;
	}

	public void setAttrValue(String attrValue) {
		this.attrValue = attrValue;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getIsDelete() {
		return isDelete;
	}

	public void setIsDelete(String isDelete) {
		this.isDelete = isDelete;
	}

	public int getOrderIndex() {
		return orderIndex;
	}

	public void setOrderIndex(int orderIndex) {
		this.orderIndex = orderIndex;
	}

}
