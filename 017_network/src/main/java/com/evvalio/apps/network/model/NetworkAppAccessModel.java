/*
 * ModelBean linking a team id to an app id under its own record id, with plain getters and setters
 * and no checks.
 */
package com.evvalio.apps.network.model;

import com.evvalio.bpms.commons.mvc.model.ModelBean;

/**
 * 小组可用的应用
 */
public class NetworkAppAccessModel extends ModelBean {
	private String id;
	private String teamId;
	private String appId;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTeamId() {
		return teamId;
	}

	public void setTeamId(String teamId) {
		this.teamId = teamId;
	}

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}
}
