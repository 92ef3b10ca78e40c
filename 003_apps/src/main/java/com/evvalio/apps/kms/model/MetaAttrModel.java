/*
 * Holds one metadata-attribute row as a plain bean: each column has a name constant and a
 * same-named field whose getter and setter neither check nor convert values.
 */
package com.evvalio.apps.kms.model;

import com.evvalio.bpms.commons.mvc.model.IModelBean;
import com.evvalio.bpms.commons.mvc.model.ModelBean;

import java.sql.Timestamp;

/**
 * 元数据属性一行；每个常量是同名字段的列名。
 */
public class MetaAttrModel extends ModelBean implements IModelBean {
	private static final long serialVersionUID = 1L;

	public static final String ID = "ID";
	public static final String SCHEMAID = "SCHEMAID";
	public static final String ATTRTITLE = "ATTRTITLE";
	public static final String CREATEUSER = "CREATEUSER";
	public static final String CREATETIME = "CREATETIME";

	private String id;
	/**
	 * Uses the same SCHEMAID column name as MetaDataModel, whose rows also carry an ATTRID.
	 */
	private String schemaId;
	/**
	 * Free text with no length or emptiness check.
	 */
	private String attrTitle;
	private String createUser;
	private Timestamp createTime;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getSchemaId() {
		return schemaId;
	}

	public void setSchemaId(String schemaId) {
		this.schemaId = schemaId;
	}

	public String getAttrTitle() {
		return attrTitle;
	}

	public void setAttrTitle(String attrTitle) {
		this.attrTitle = attrTitle;
	}

	public String getCreateUser() {
		return createUser;
	}

	public void setCreateUser(String createUser) {
		this.createUser = createUser;
	}

	public Timestamp getCreateTime() {
		return createTime;
	}

	public void setCreateTime(Timestamp createTime) {
		this.createTime = createTime;
	}
}
