/*
 * Holds one knowledge access-log row as a plain bean: each column has a name constant and a
 * same-named field whose getter and setter neither check nor convert values.
 */
package com.evvalio.apps.kms.model;

import com.evvalio.bpms.commons.mvc.model.IModelBean;
import com.evvalio.bpms.commons.mvc.model.ModelBean;

import java.sql.Timestamp;

/**
 * 知识访问日志一行；每个常量是同名字段的列名。
 */
public class LogModel extends ModelBean implements IModelBean {
	private static final long serialVersionUID = 1L;

	public static final String ID = "ID";
	public static final String CARDID = "CARDID";
	public static final String FILEID = "FILEID";
	public static final String ACCESSUSER = "ACCESSUSER";
	public static final String ACCESSTIME = "ACCESSTIME";
	public static final String IPADDRESS = "IPADDRESS";
	public static final String LOGTYPE = "LOGTYPE";
	public static final String LOGINFO = "LOGINFO";

	private String id;
	private String cardId;
	/**
	 * A file id sits beside the card id, both plain strings; the bean does not check that either
	 * refers to an existing row.
	 */
	private String fileId;
	private String accessUser;
	/**
	 * A java.sql.Timestamp, like the time fields of the other model beans.
	 */
	private Timestamp accessTime;
	/**
	 * Kept as text exactly as set, with no address format checked.
	 */
	private String ipAddress;
	/**
	 * An int code with no range check in this bean.
	 */
	private int logType;
	private String logInfo;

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

	public String getFileId() {
		return fileId;
	}

	public void setFileId(String fileId) {
		this.fileId = fileId;
	}

	public String getAccessUser() {
		return accessUser;
	}

	public void setAccessUser(String accessUser) {
		this.accessUser = accessUser;
	}

	public Timestamp getAccessTime() {
		return accessTime;
	}

	public void setAccessTime(Timestamp accessTime) {
		this.accessTime = accessTime;
	}

	public String getIpAddress() {
		return ipAddress;
	}

	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}

	public int getLogType() {
		return logType;
	}

	public void setLogType(int logType) {
		this.logType = logType;
	}

	public String getLogInfo() {
		return logInfo;
	}

	public void setLogInfo(String logInfo) {
		this.logInfo = logInfo;
	}
}
