/*
 * Mutable bean for one row of APP_ACT_COE_PAL_COOP_ROLE_PERM, tying a role in a team to a PAL
 * version id and an optional action permission string. Constants name the table and its columns,
 * and fields hold one row. Unlike the member, role and team beans, every getter here returns the
 * stored value as is, so unset fields come back as null.
 */
package com.evvalio.apps.coe.pal.cooperation.model;

import com.evvalio.bpms.commons.mvc.model.ModelBean;

/**
 * 生成的类： CoeCooperationRolePermModel<br>
 * 数据表 :   APP_ACT_COE_PAL_COOP_ROLE_PERM<br>
 */
public final class CoeCooperationRolePermModel extends ModelBean {
	
	private static final long serialVersionUID = 1L;
	
	/** 对应数据库表名 **/
	public static final String DATABASE_ENTITY = "APP_ACT_COE_PAL_COOP_ROLE_PERM";
	/**
	 * Alias holding the same table name as DATABASE_ENTITY, so either constant can be used to
	 * refer to the table.
	 */
	public static final String TNAME = DATABASE_ENTITY;

	/** 主键: **/
	public static final String ID = "ID";

	/** 团队ID: **/
	public static final String TEAMID = "TEAMID";

	/** 角色ID: **/
	public static final String ROLEID = "ROLEID";

	/** PAL应用ID: **/
	public static final String PALVERSIONID = "PALVERSIONID";

	/**
	 * Column name for the actionPerm field, which only the five-argument constructor or
	 * setActionPerm fills.
	 */
	public static final String ACTIONPERM = "ACTIONPERM";

	public CoeCooperationRolePermModel() {
		
	}

	public CoeCooperationRolePermModel(String id, String teamId, String roleId, String palVersionId) {
		
		this.id = id;
		this.teamId = teamId;
		this.roleId = roleId;
		this.palVersionId = palVersionId;
	}

	/**
	 * Runs the four-argument constructor, then sets actionPerm; the four-argument form leaves
	 * actionPerm null.
	 */
	public CoeCooperationRolePermModel(String id, String teamId, String roleId, String palVersionId, String actionPerm) {
		this(id, teamId, roleId, palVersionId);
		this.actionPerm = actionPerm;
	}
	
	
	
	/** 主键: **/
	private String id;

	/** 团队ID: **/
	private String teamId;

	/** 角色ID: **/
	private String roleId;

	/** PAL应用ID: **/
	private String palVersionId;

	private String actionPerm;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}
	
	/**
	 * Returns null when teamId was never set, since this bean has no blank mapping.
	 */
	public String getTeamId() {
		return teamId;
	}

	public void setTeamId(String teamId) {
		this.teamId = teamId;
	}
	
	public String getRoleId() {
		return roleId;
	}

	public void setRoleId(String roleId) {
		this.roleId = roleId;
	}
	
	public String getPalVersionId() {
		return palVersionId;
	}

	public void setPalVersionId(String palVersionId) {
		this.palVersionId = palVersionId;
	}

	public String getActionPerm() {
		return actionPerm;
	}

	public void setActionPerm(String actionPerm) {
		this.actionPerm = actionPerm;
	}
}
