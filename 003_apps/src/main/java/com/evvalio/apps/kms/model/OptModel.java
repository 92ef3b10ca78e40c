/*
 * Holds one operation record of a knowledge card as a plain bean: each column has a name constant
 * and a same-named field whose getter and setter neither check nor convert values.
 */
package com.evvalio.apps.kms.model;

import com.evvalio.bpms.commons.mvc.model.IModelBean;
import com.evvalio.bpms.commons.mvc.model.ModelBean;

import java.sql.Timestamp;

/**
 * 知识的操作记录一行；每个常量是同名字段的列名。
 */
public class OptModel extends ModelBean implements IModelBean {
	private static final long serialVersionUID = 1L;

	public static final String ID = "ID";
	public static final String CARDID = "CARDID";
	public static final String OPTUSER = "OPTUSER";
	public static final String OPTTIME = "OPTTIME";
	public static final String OPTTYPE = "OPTTYPE";
	public static final String OPTCONTENT = "OPTCONTENT";

	private String id;
	private String cardId;
	private String optUser;
	/**
	 * When the operation happened, as a java.sql.Timestamp.
	 */
	private Timestamp optTime;
	/**
	 * An int code kept without a range check.
	 */
	private int optType;
	/**
	 * Free text describing the operation, stored as given.
	 */
	private String optContent;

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

	public String getOptUser() {
		return optUser;
	}

	public void setOptUser(String optUser) {
		this.optUser = optUser;
	}

	public Timestamp getOptTime() {
		return optTime;
	}

	public void setOptTime(Timestamp optTime) {
		this.optTime = optTime;
	}

	public int getOptType() {
		return optType;
	}

	public void setOptType(int optType) {
		this.optType = optType;
	}

	public String getOptContent() {
		return optContent;
	}

	public void setOptContent(String optContent) {
		this.optContent = optContent;
	}
}
