/*
 * Mutable bean for one row of APP_ACT_COE_PAL_COOP_TEAM, a team inside a workspace with category,
 * name, logo, description and status. Public constants name the table, with TNAME as an alias, and
 * its columns, while private fields hold one row's values. Values go in through the
 * eleven-argument constructor or setters and out through getters. Every String getter, getId
 * included, maps null to an empty string; teamStatus and the Timestamp fields are returned
 * directly.
 */
package com.evvalio.apps.coe.pal.cooperation.model;

import com.evvalio.bpms.commons.mvc.model.ModelBean;

import java.sql.Timestamp;

/**
 * 生成的类： CoeCooperationTeamModel<br>
 * 数据表 :   APP_ACT_COE_PAL_COOP_TEAM<br>
 */
public final class CoeCooperationTeamModel extends ModelBean {
	
	private static final long serialVersionUID = 1L;
	
	/** 对应数据库表名 **/
	public static final String DATABASE_ENTITY = "APP_ACT_COE_PAL_COOP_TEAM";
	/**
	 * Alias with the same value as DATABASE_ENTITY.
	 */
	public static final String TNAME = DATABASE_ENTITY;

	/** 主键: **/
	public static final String ID = "ID";

	/** 工作空间ID: **/
	public static final String WSID = "WSID";

	/** 协作团队分类: **/
	public static final String CATEGORY = "CATEGORY";

	/** 协作团队名称: **/
	public static final String TEAMNAME = "TEAMNAME";

	/** 协作团队logo: **/
	public static final String TEAMLOGO = "TEAMLOGO";

	/** 协作团队介绍: **/
	public static final String TEAMDESC = "TEAMDESC";

	/** 团队状态: **/
	public static final String TEAMSTATUS = "TEAMSTATUS";

	/** 创建人: **/
	public static final String CREATEUSER = "CREATEUSER";

	/** 创建时间: **/
	public static final String CREATETIME = "CREATETIME";

	/** 更新人: **/
	public static final String UPDATEUSER = "UPDATEUSER";

	/** 更新时间: **/
	public static final String UPDATETIME = "UPDATETIME";

	public CoeCooperationTeamModel() {
		
	}

	/**
	 * Assigns every field directly from its argument; teamStatus is a primitive int and so can
	 * never be null.
	 */
	public CoeCooperationTeamModel(String id, String wsId, String category, String teamName, String teamLogo, String teamDesc, int teamStatus, String createUser, Timestamp createTime, String updateUser, Timestamp updateTime) {
		
		this.id = id;
		this.wsId = wsId;
		this.category = category;
		this.teamName = teamName;
		this.teamLogo = teamLogo;
		this.teamDesc = teamDesc;
		this.teamStatus = teamStatus;
		this.createUser = createUser;
		this.createTime = createTime;
		this.updateUser = updateUser;
		this.updateTime = updateTime;
	}
	
	
	
	/** 主键: **/
	private String id;

	/** 工作空间ID: **/
	private String wsId;

	/** 协作团队分类: **/
	private String category;

	/** 协作团队名称: **/
	private String teamName;

	/** 协作团队logo: **/
	private String teamLogo;

	/** 协作团队介绍: **/
	private String teamDesc;

	/** 团队状态: **/
	private int teamStatus;

	/** 创建人: **/
	private String createUser;

	/** 创建时间: **/
	private Timestamp createTime;

	/** 更新人: **/
	private String updateUser;

	/** 更新时间: **/
	private Timestamp updateTime;

	/**
	 * Unlike the member and role beans, the id here is blank-mapped, so an unset id reads as ""
	 * rather than null.
	 */
	public String getId() {
		return null2Blank(id);
	}

	public void setId(String id) {
		this.id = id;
	}
	
	public String getWsId() {
		return null2Blank(wsId);
	}

	public void setWsId(String wsId) {
		this.wsId = wsId;
	}
	
	public String getCategory() {
		return null2Blank(category);
	}

	public void setCategory(String category) {
		this.category = category;
	}
	
	public String getTeamName() {
		return null2Blank(teamName);
	}

	public void setTeamName(String teamName) {
		this.teamName = teamName;
	}
	
	public String getTeamLogo() {
		return null2Blank(teamLogo);
	}

	public void setTeamLogo(String teamLogo) {
		this.teamLogo = teamLogo;
	}
	
	public String getTeamDesc() {
		return null2Blank(teamDesc);
	}

	public void setTeamDesc(String teamDesc) {
		this.teamDesc = teamDesc;
	}
	
	/**
	 * Returns 0 when no status was set, because the field is a primitive int.
	 */
	public int getTeamStatus() {
		return teamStatus;
	}

	public void setTeamStatus(int teamStatus) {
		this.teamStatus = teamStatus;
	}
	
	public String getCreateUser() {
		return null2Blank(createUser);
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
	
	public String getUpdateUser() {
		return null2Blank(updateUser);
	}

	public void setUpdateUser(String updateUser) {
		this.updateUser = updateUser;
	}
	
	/**
	 * Returns null when no update time was set; Timestamp fields are never blank-mapped.
	 */
	public Timestamp getUpdateTime() {
		return updateTime;
	}

	public void setUpdateTime(Timestamp updateTime) {
		this.updateTime = updateTime;
	}
	
	/**
	 * Returns "" for null and the input otherwise; every String getter in this bean goes through
	 * it.
	 */
	private String null2Blank(String str) {
		return str == null ? "" : str;
	}
}
