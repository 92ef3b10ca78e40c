/*
 * Transfer object for one team's detail in team management. It carries a user id, the team id,
 * name and description, a run flag, a logo JSON object, a team-manager flag, the workspace id and
 * name, and the member list. Every value is set by the caller, and the bean does no checking.
 */
package com.evvalio.apps.coe.pal.cooperation.dto;

import com.alibaba.fastjson.JSONObject;
import java.util.List;

/**
 * 小组管理中一个小组的详情：基本信息和成员列表
 */
public class CooperationManageListTeamDetailDto {

	private String userId;
	private String teamId;
	private String teamName;
	private String teamDesc;
	private boolean run;
	/**
	 * Kept as a JSON object whose keys this class does not define.
	 */
	private JSONObject teamLogo;
	private boolean teamManager;
	private String wsId;
	private String wsName;
	/**
	 * This field has no initializer, unlike the lists in the member object. It stays null until
	 * setMembers is called, so readers must handle null.
	 */
	private List<CooperationManageListTeamMemberDto> members;

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getTeamId() {
		return teamId;
	}

	public void setTeamId(String teamId) {
		this.teamId = teamId;
	}

	public String getTeamName() {
		return teamName;
	}

	public void setTeamName(String teamName) {
		this.teamName = teamName;
	}

	public String getTeamDesc() {
		return teamDesc;
	}

	public void setTeamDesc(String teamDesc) {
		this.teamDesc = teamDesc;
	}

	public boolean isRun() {
		return run;
	}

	public void setRun(boolean run) {
		this.run = run;
	}

	public JSONObject getTeamLogo() {
		return teamLogo;
	}

	public void setTeamLogo(JSONObject teamLogo) {
		this.teamLogo = teamLogo;
	}

	public boolean isTeamManager() {
		return teamManager;
	}

	public void setTeamManager(boolean teamManager) {
		this.teamManager = teamManager;
	}

	public String getWsId() {
		return wsId;
	}

	public void setWsId(String wsId) {
		this.wsId = wsId;
	}

	public String getWsName() {
		return wsName;
	}

	public void setWsName(String wsName) {
		this.wsName = wsName;
	}

	public List<CooperationManageListTeamMemberDto> getMembers() {
		return members;
	}

	public void setMembers(List<CooperationManageListTeamMemberDto> members) {
		this.members = members;
	}
}
