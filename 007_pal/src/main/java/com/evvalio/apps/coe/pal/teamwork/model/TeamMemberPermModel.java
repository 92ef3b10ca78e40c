/*
 * Plain bean for one team member's action permission: team, user, action type and an extend-apps
 * string, plus a list of TeamMemberPermExtendModel entries. The setters store the references they
 * are given, so the list is shared with the caller, not copied.
 */
package com.evvalio.apps.coe.pal.teamwork.model;

import java.util.List;
import com.evvalio.bpms.commons.mvc.model.ModelBean;

/**
 * 小组成员的操作权限（APP_ACT_COE_TEAMMBR_PERM）
 */
public class TeamMemberPermModel extends ModelBean {

	private String id;
	private String teamId;
	private String userId;
	private String actionType;
	private String extendApps;
	/**
	 * Related extend rows, which hold the resource links. The field is null until a caller sets
	 * it, and nothing in this class loads it.
	 */
	private List<TeamMemberPermExtendModel> teamMemberPermExtendModel;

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

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getActionType() {
		return actionType;
	}

	public void setActionType(String actionType) {
		this.actionType = actionType;
	}

	public String getExtendApps() {
		return extendApps;
	}

	public void setExtendApps(String extendApps) {
		this.extendApps = extendApps;
	}

	public List<TeamMemberPermExtendModel> getTeamMemberPermExtendModel() {
		return teamMemberPermExtendModel;
	}

	public void setTeamMemberPermExtendModel(List<TeamMemberPermExtendModel> teamMemberPermExtendModel) {
		this.teamMemberPermExtendModel = teamMemberPermExtendModel;
	}
}
