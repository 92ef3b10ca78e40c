/*
 * Holds one metadata value of a knowledge card as a plain bean: each column has a name constant
 * and a same-named field whose getter and setter neither check nor convert values.
 */
package com.evvalio.apps.kms.model;

import com.evvalio.bpms.commons.mvc.model.IModelBean;
import com.evvalio.bpms.commons.mvc.model.ModelBean;

import java.sql.Timestamp;

/**
 * 知识的元数据一行；每个常量是同名字段的列名。
 */
public class MetaDataModel extends ModelBean implements IModelBean {
	private static final long serialVersionUID = 1L;

	public static final String ID = "ID";
	public static final String CARDID = "CARDID";
	public static final String SCHEMAID = "SCHEMAID";
	public static final String ATTRID = "ATTRID";
	public static final String METATEXT = "METATEXT";
	public static final String CREATEUSER = "CREATEUSER";
	public static final String CREATETIME = "CREATETIME";

	private String id;
	/**
	 * cardId, schemaId and attrId are three plain string keys, and the bean does not check that
	 * they exist or agree with each other.
	 */
	private String cardId;
	private String schemaId;
	private String attrId;
	/**
	 * Stored as a string with no length check.
	 */
	private String metaText;
	private String createUser;
	private Timestamp createTime;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getCardId() {
		return cardId;
	}

	public void setCardId(String cardId) {
		this.cardId = cardId;
	}

	public String getSchemaId() {
		return schemaId;
	}

	public void setSchemaId(String schemaId) {
		this.schemaId = schemaId;
	}

	public String getAttrId() {
		return attrId;
	}

	public void setAttrId(String attrId) {
		this.attrId = attrId;
	}

	public String getMetaText() {
		return metaText;
	}

	public void setMetaText(String metaText) {
		this.metaText = metaText;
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
