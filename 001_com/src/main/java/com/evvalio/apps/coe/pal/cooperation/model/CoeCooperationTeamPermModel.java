/*
 * Mutable bean for one row of APP_ACT_COE_PAL_COOP_TEAM_PERM, linking a team to a PAL version id.
 * Constants name the table and its three columns, and all getters return stored values directly,
 * so unset fields read as null.
 */
package com.evvalio.apps.coe.pal.cooperation.model;

import com.evvalio.bpms.commons.mvc.model.ModelBean;

/**
 * 生成的类： CoeCooperationTeamPermModel<br>
 * 数据表 :   APP_ACT_COE_PAL_COOP_TEAM_PERM<br>
 */
public final class CoeCooperationTeamPermModel extends ModelBean {
	
	private static final long serialVersionUID = 1L;
	
	/** 对应数据库表名 **/
	public static final String DATABASE_ENTITY = "APP_ACT_COE_PAL_COOP_TEAM_PERM";
	/**
	 * Alias holding the same table name as DATABASE_ENTITY.
	 */
	public static final String TNAME = DATABASE_ENTITY;

	/** 主键: **/
	public static final String ID = "ID";

	/** 团队ID: **/
	public static final String TEAMID = "TEAMID";

	/** PAL应用ID: **/
	public static final String PALVERSIONID = "PALVERSIONID";

	public CoeCooperationTeamPermModel() {
		
	}

	/**
	 * Stores the three arguments as given, with no null checks or blank mapping.
	 */
	public CoeCooperationTeamPermModel(String id, String teamId, String palVersionId) {
		
		this.id = id;
		this.teamId = teamId;
		this.palVersionId = palVersionId;
	}
	
	
	
	/** 主键: **/
	private String id;

	/** 团队ID: **/
	private String teamId;

	/** PAL应用ID: **/
	private String palVersionId;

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
	
	/**
	 * Returns the raw palVersionId, which may be null because this bean has no null-to-blank
	 * helper.
	 */
	public String getPalVersionId() {
		return palVersionId;
	}

	public void setPalVersionId(String palVersionId) {
		this.palVersionId = palVersionId;
	}
}
