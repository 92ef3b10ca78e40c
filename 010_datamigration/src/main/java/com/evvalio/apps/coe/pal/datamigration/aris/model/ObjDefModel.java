/*
 * Bean for one object definition from the export XML. It holds the id, the name, the type and
 * symbol numbers as strings, the linked model ids as one raw string, and attribute JSON.
 */
package com.evvalio.apps.coe.pal.datamigration.aris.model;

import com.alibaba.fastjson.JSONObject;

/**
 * ARIS导出XML中的一个对象定义（ObjDef），linkedModelIds为关联的模型ID（空格分隔）
 */
public class ObjDefModel {

	private String id;
	private String name;
	/**
	 * Numbers are kept as text, so a numeric comparison needs parsing by the caller.
	 */
	private String typeNum;
	private String symbolNum;
	/**
	 * Stored unsplit, so a caller needing single ids must split on spaces: "M1 M2" gives two ids.
	 * An empty or null value means no linked model.
	 */
	private String linkedModelIds;
	private JSONObject attrData;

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

	public String getTypeNum() {
		return typeNum;
	}

	public void setTypeNum(String typeNum) {
		this.typeNum = typeNum;
	}

	public String getSymbolNum() {
		return symbolNum;
	}

	public void setSymbolNum(String symbolNum) {
		this.symbolNum = symbolNum;
	}

	public String getLinkedModelIds() {
		return linkedModelIds;
	}

	public void setLinkedModelIds(String linkedModelIds) {
		this.linkedModelIds = linkedModelIds;
	}

	public JSONObject getAttrData() {
		return attrData;
	}

	public void setAttrData(JSONObject attrData) {
		this.attrData = attrData;
	}
}
