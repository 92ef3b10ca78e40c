/*
 * Serializable bean describing one process entry for a user: the user id, process definition id,
 * process name, icon, a url and a wfDocUrl. It holds no logic. Each field is read and written only
 * through its own getter and setter, and stays null until set, so a caller must fill in every
 * value it later reads.
 */
package com.evvalio.apps.workbench.profile.model;

import java.io.Serializable;

public class CommonProcessModel implements Serializable {
	/**
	 * 用户id
	 */
	private String userId;
	/**
	 * 流程定义id
	 */
	private String processDefId;
	/**
	 * 流程名称
	 */
	private String processVersionName;
	/**
	 * 流程图标
	 */
	private String icon;
	private String url;
	
	private String wfDocUrl;

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getProcessVersionName() {
		return processVersionName;
	}

	public void setProcessVersionName(String processVersionName) {
		this.processVersionName = processVersionName;
	}

	

	public String getProcessDefId() {
		return processDefId;
	}

	public void setProcessDefId(String processDefId) {
		this.processDefId = processDefId;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getWfDocUrl() {
		return wfDocUrl;
	}

	public void setWfDocUrl(String wfDocUrl) {
		this.wfDocUrl = wfDocUrl;
	}
	
	
	
}
