/*
 * Mutable bean for one shape attribute setting. Like the file attribute bean, it ties attribute
 * id, name, value, category and type to a workspace and a method. It adds shapeName and has no
 * delete marker. All accessors are plain with no validation; strings start null and orderIndex at
 * 0.
 */
package com.evvalio.apps.coe.pal.pal.repository.model;

import com.evvalio.bpms.commons.mvc.model.ModelBean;

/**
 * 空间下形状的属性配置(由PALRepositoryShapeAttributeDao读写)
 */
public class PALRepositoryShapeAttributeModel extends ModelBean {
	private String id;
	private String wsId;
	private String attrId;
	private String attrName;
	private String attrValue;
	private String category;
	private String methodId;
	private String type;
	/**
	 * Holds the shape's name as text, separate from any id, with no check that it names an
	 * existing shape.
	 */
	private String shapeName;
	/**
	 * Defaults to 0; no uniqueness or range is kept here.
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

	public String getMethodId() {
		return methodId;
	}

	public void setMethodId(String methodId) {
		this.methodId = methodId;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getShapeName() {
		return shapeName;
	}

	public void setShapeName(String shapeName) {
		this.shapeName = shapeName;
	}

	public int getOrderIndex() {
		return orderIndex;
	}

	public void setOrderIndex(int orderIndex) {
		this.orderIndex = orderIndex;
	}

}
