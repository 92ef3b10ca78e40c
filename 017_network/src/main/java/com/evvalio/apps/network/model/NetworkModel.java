/*
 * ModelBean for one work network: name, description, logo, status and an anonymity flag, plus who
 * created it and who last updated it and when, and a last-active time. Every field is a plain
 * property with a getter and setter and no validation, so any rule about status values or
 * timestamps lives in the code that fills the model.
 */
package com.evvalio.apps.network.model;

import com.evvalio.bpms.commons.mvc.model.ModelBean;
import java.sql.Timestamp;

/**
 * 工作网络
 */
public class NetworkModel extends ModelBean {
	private String id;
	private String networkName;
	private String networkDesc;
	private String networkLogo;
	/**
	 * Status is free text here; no set of allowed values is enforced.
	 */
	private String networkStatus;
	/**
	 * A String flag rather than a boolean, so callers compare it against whatever marker values
	 * they store.
	 */
	private String isAnonymity;
	private String createUserId;
	private String createUserName;
	/**
	 * The creation and update stamps are independent fields; nothing here keeps updateTime at or
	 * after createTime.
	 */
	private Timestamp createTime;
	private String updateUserId;
	private String updateUserName;
	private Timestamp updateTime;
	/**
	 * Separate from updateTime and changed only through setLastActive.
	 */
	private Timestamp lastActive;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getNetworkName() {
		return networkName;
	}

	public void setNetworkName(String networkName) {
		this.networkName = networkName;
	}

	public String getNetworkDesc() {
		return networkDesc;
	}

	public void setNetworkDesc(String networkDesc) {
		this.networkDesc = networkDesc;
	}

	public String getNetworkLogo() {
		return networkLogo;
	}

	public void setNetworkLogo(String networkLogo) {
		this.networkLogo = networkLogo;
	}

	public String getNetworkStatus() {
		return networkStatus;
	}

	public void setNetworkStatus(String networkStatus) {
		this.networkStatus = networkStatus;
	}

	public String getIsAnonymity() {
		return isAnonymity;
	}

	public void setIsAnonymity(String isAnonymity) {
		this.isAnonymity = isAnonymity;
	}

	public String getCreateUserId() {
		return createUserId;
	}

	public void setCreateUserId(String createUserId) {
		this.createUserId = createUserId;
	}

	public String getCreateUserName() {
		return createUserName;
	}

	public void setCreateUserName(String createUserName) {
		this.createUserName = createUserName;
	}

	public Timestamp getCreateTime() {
		return createTime;
	}

	public void setCreateTime(Timestamp createTime) {
		this.createTime = createTime;
	}

	public String getUpdateUserId() {
		return updateUserId;
	}

	public void setUpdateUserId(String updateUserId) {
		this.updateUserId = updateUserId;
	}

	public String getUpdateUserName() {
		return updateUserName;
	}

	public void setUpdateUserName(String updateUserName) {
		this.updateUserName = updateUserName;
	}

	public Timestamp getUpdateTime() {
		return updateTime;
	}

	public void setUpdateTime(Timestamp updateTime) {
		this.updateTime = updateTime;
	}

	public Timestamp getLastActive() {
		return lastActive;
	}

	public void setLastActive(Timestamp lastActive) {
		this.lastActive = lastActive;
	}
}
