/*
 * Holds one version-number row as a plain bean: each column has a name constant and a same-named
 * field whose getter and setter neither check nor convert values.
 */
package com.evvalio.apps.kms.model;

import com.evvalio.bpms.commons.mvc.model.IModelBean;
import com.evvalio.bpms.commons.mvc.model.ModelBean;

import java.sql.Timestamp;

/**
 * 知识版本号一行；每个常量是同名字段的列名。
 */
public class VersionModel extends ModelBean implements IModelBean {
	private static final long serialVersionUID = 1L;

	public static final String ID = "ID";
	public static final String VERSIONNO = "VERSIONNO";
	public static final String CREATEUSER = "CREATEUSER";
	public static final String CREATETIME = "CREATETIME";
	public static final String MEMO = "MEMO";

	private String id;
	/**
	 * Kept as a string, so a number such as 1.10 is stored exactly as written and is not parsed
	 * here.
	 */
	private String versionNo;
	private String createUser;
	private Timestamp createTime;
	/**
	 * Free text with no length check.
	 */
	private String memo;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getVersionNo() {
		return versionNo;
	}

	public void setVersionNo(String versionNo) {
		this.versionNo = versionNo;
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

	public String getMemo() {
		return memo;
	}

	public void setMemo(String memo) {
		this.memo = memo;
	}
}
