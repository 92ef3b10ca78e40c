/*
 * Mutable bean for one address-book query record: id, name, phone, e-mail, creating user and
 * creation time. It is filled and read through plain getters and setters.
 */
package com.evvalio.apps.entaddress.model;

import java.sql.Timestamp;

/**
 * 通讯录查询记录(APP_ACT_ENTADDRESS_RECORD)
 */
public class EntAddressModel
{
	private String id;
	private String fullName;
	private String phone;
	private String createUser;
	private String eMail;
	private Timestamp createTime;

	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getFullName() {
		return fullName;
	}
	public void setFullName(String fullName) {
		this.fullName = fullName;
	}
	public String getPhone() {
		return phone;
	}
	public void setPhone(String phone) {
		this.phone = phone;
	}
	public String getCreateUser() {
		return createUser;
	}
	public void setCreateUser(String createUser) {
		this.createUser = createUser;
	}
	/**
	 * The accessor names keep the field's lowercase e, so they are geteMail and seteMail rather
	 * than getEMail.
	 */
	public String geteMail() {
		return eMail;
	}
	public void seteMail(String eMail) {
		this.eMail = eMail;
	}
	public Timestamp getCreateTime() {
		return createTime;
	}
	public void setCreateTime(Timestamp createTime) {
		this.createTime = createTime;
	}
}
