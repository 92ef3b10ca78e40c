/*
 * Mutable bean for one row of APP_ACT_COE_PAL_COOP_MEMBER, linking a user to a team and a role.
 * The public string constants name the table and its columns, and the private fields hold one
 * row's values. Values enter through the all-fields constructor or the setters and leave through
 * the getters. Every String getter except getId maps null to an empty string, while getId and both
 * Timestamp getters return whatever was stored, null included.
 */
package com.evvalio.apps.coe.pal.cooperation.model;

import com.evvalio.bpms.commons.mvc.model.ModelBean;

import java.sql.Timestamp;

/**
 * 生成的类： CoeCooperationMemberModel<br>
 * 数据表 :   APP_ACT_COE_PAL_COOP_MEMBER<br>
 */
public final class CoeCooperationMemberModel extends ModelBean {
	
	private static final long serialVersionUID = 1L;
	
	/** 对应数据库表名 **/
	public static final String DATABASE_ENTITY = "APP_ACT_COE_PAL_COOP_MEMBER";

	/** 主键: **/
	public static final String ID = "ID";

	/** 协作团队id: **/
	public static final String TEAMID = "TEAMID";

	/** 用户id: **/
	public static final String USERID = "USERID";

	/** 角色id: **/
	public static final String ROLEID = "ROLEID";

	/** 创建人: **/
	public static final String CREATEUSER = "CREATEUSER";

	/** 创建时间: **/
	public static final String CREATETIME = "CREATETIME";

	/** 更新人: **/
	public static final String UPDATEUSER = "UPDATEUSER";

	/** 更新时间: **/
	public static final String UPDATETIME = "UPDATETIME";

	public CoeCooperationMemberModel() {
		
	}

	/**
	 * Copies each argument straight into its field with no checks, so null arguments stay null in
	 * the fields until a getter maps them.
	 */
	public CoeCooperationMemberModel(String id, String teamId, String userId, String roleId, String createUser, Timestamp createTime, String updateUser, Timestamp updateTime) {
		
		this.id = id;
		this.teamId = teamId;
		this.userId = userId;
		this.roleId = roleId;
		this.createUser = createUser;
		this.createTime = createTime;
		this.updateUser = updateUser;
		this.updateTime = updateTime;
	}
	
	
	
	/** 主键: **/
	private String id;

	/** 协作团队id: **/
	private String teamId;

	/** 用户id: **/
	private String userId;

	/** 角色id: **/
	private String roleId;

	/** 创建人: **/
	private String createUser;

	/** 创建时间: **/
	private Timestamp createTime;

	/** 更新人: **/
	private String updateUser;

	/** 更新时间: **/
	private Timestamp updateTime;

	/**
	 * Unlike the other String getters here, returns the stored value as is, so a bean built with
	 * the no-arg constructor yields null.
	 */
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}
	
	public String getTeamId() {
		return null2Blank(teamId);
	}

	public void setTeamId(String teamId) {
		this.teamId = teamId;
	}
	
	public String getUserId() {
		return null2Blank(userId);
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}
	
	public String getRoleId() {
		return null2Blank(roleId);
	}

	public void setRoleId(String roleId) {
		this.roleId = roleId;
	}
	
	public String getCreateUser() {
		return null2Blank(createUser);
	}

	public void setCreateUser(String createUser) {
		this.createUser = createUser;
	}
	
	/**
	 * Returns null when no time was set; there is no blank substitute for Timestamp values.
	 */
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
	
	public Timestamp getUpdateTime() {
		return updateTime;
	}

	public void setUpdateTime(Timestamp updateTime) {
		this.updateTime = updateTime;
	}
	
	/**
	 * Shared by the String getters so callers get "" instead of null; an empty string passes
	 * through unchanged.
	 */
	private String null2Blank(String str) {
		return str == null ? "" : str;
	}
}
