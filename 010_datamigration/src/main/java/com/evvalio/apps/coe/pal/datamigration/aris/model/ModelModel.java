/*
 * Bean for one model from the export XML. It has the same fields as the group bean, and none of
 * them is derived from another or checked. Times stay as strings, and attributes are a JSON object
 * that is null until set.
 */
package com.evvalio.apps.coe.pal.datamigration.aris.model;

import com.alibaba.fastjson.JSONObject;

/**
 * ARIS导出XML中的一个模型（Model），pid为所在组的ID，modelPath为组路径
 */
public class ModelModel {

	private String id;
	private String pid;
	private String name;
	private String type;
	/**
	 * Set independently of pid, so the caller must keep the path in step with the group it names.
	 */
	private String modelPath;
	/**
	 * Kept as text, so any ordering or comparison of times needs parsing by the caller.
	 */
	private String createTime;
	private String createUser;
	private String modifyTime;
	private String modifyUser;
	private JSONObject attrData;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getPid() {
		return pid;
	}

	public void setPid(String pid) {
		this.pid = pid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getModelPath() {
		return modelPath;
	}

	public void setModelPath(String modelPath) {
		this.modelPath = modelPath;
	}

	public String getCreateTime() {
		return createTime;
	}

	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}

	public String getCreateUser() {
		return createUser;
	}

	public void setCreateUser(String createUser) {
		this.createUser = createUser;
	}

	public String getModifyTime() {
		return modifyTime;
	}

	public void setModifyTime(String modifyTime) {
		this.modifyTime = modifyTime;
	}

	public String getModifyUser() {
		return modifyUser;
	}

	public void setModifyUser(String modifyUser) {
		this.modifyUser = modifyUser;
	}

	public JSONObject getAttrData() {
		return attrData;
	}

	public void setAttrData(JSONObject attrData) {
		this.attrData = attrData;
	}
}
