/*
 * Plain bean for one row of APP_ACT_COE_TEAM_PERM. Its fields match the columns ID, TEAMID, WSID,
 * RESOURCEID and PERMTYPE that TeamPerm's Mapper reads and its insert and update write. TeamPerm
 * also puts these objects into TeamPermCache after a successful write.
 */
package com.evvalio.apps.coe.pal.teamwork.model;

import com.evvalio.bpms.commons.mvc.model.ModelBean;

/**
 * 小组的资源权限（APP_ACT_COE_TEAM_PERM）
 */
public class TeamPermModel extends ModelBean {

	private String id;
	private String teamId;
	private String wsId;
	private String resourceId;
	private String permType;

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

	public String getWsId() {
		return wsId;
	}

	public void setWsId(String wsId) {
		this.wsId = wsId;
	}

	public String getResourceId() {
		return resourceId;
	}

	public void setResourceId(String resourceId) {
		this.resourceId = resourceId;
	}

	public String getPermType() {
		return permType;
	}

	public void setPermType(String permType) {
		this.permType = permType;
	}
}
