/*
 * Mutable bean for one row of APP_ACT_COE_PAL_COOP_ROLE, a role within a team that carries
 * application, action and data permission strings. The public constants give the table name and
 * its column names, and the private fields hold one row's values. Two constructors fill the
 * fields: the twelve-argument one leaves isUser at 0, and the thirteen-argument one reuses it and
 * then sets isUser. String getters other than getId turn null into an empty string; getId, the
 * Timestamp getters and the two int getters return stored values directly.
 */
package com.evvalio.apps.coe.pal.cooperation.model;

import com.evvalio.bpms.commons.mvc.model.ModelBean;

import java.sql.Timestamp;

/**
 * 生成的类： CoeCooperationRoleModel<br>
 * 数据表 :   APP_ACT_COE_PAL_COOP_ROLE<br>
 */
public final class CoeCooperationRoleModel extends ModelBean {
	
	private static final long serialVersionUID = 1L;
	
	/** 对应数据库表名 **/
	public static final String DATABASE_ENTITY = "APP_ACT_COE_PAL_COOP_ROLE";

	/** 主键: **/
	public static final String ID = "ID";

	/** 团队ID: **/
	public static final String TEAMID = "TEAMID";

	/** 角色名称: **/
	public static final String ROLENAME = "ROLENAME";

	/** 角色描述: **/
	public static final String ROLEDESC = "ROLEDESC";

	/** 角色类型: **/
	public static final String ROLETYPE = "ROLETYPE";

	/** 应用权限: **/
	public static final String APPPERM = "APPPERM";

	/** 操作权限: **/
	public static final String ACTIONPERM = "ACTIONPERM";

	/** 数据权限: **/
	public static final String DATAPERM = "DATAPERM";

	/** 创建人: **/
	public static final String CREATEUSER = "CREATEUSER";

	/** 创建时间: **/
	public static final String CREATETIME = "CREATETIME";

	/** 更新人: **/
	public static final String UPDATEUSER = "UPDATEUSER";

	/** 更新时间: **/
	public static final String UPDATETIME = "UPDATETIME";

	/** 是否用户级隐藏角色（1是，角色名称为用户ID）: **/
	public static final String ISUSER = "ISUSER";

	public CoeCooperationRoleModel() {
		
	}

	/**
	 * Sets every field except isUser, which keeps the int default 0, so roles built here are
	 * treated as not user-level.
	 */
	public CoeCooperationRoleModel(String id, String teamId, String roleName, String roleDesc, int roleType, String appPerm, String actionPerm, String dataPerm, String createUser, Timestamp createTime, String updateUser, Timestamp updateTime) {
		
		this.id = id;
		this.teamId = teamId;
		this.roleName = roleName;
		this.roleDesc = roleDesc;
		this.roleType = roleType;
		this.appPerm = appPerm;
		this.actionPerm = actionPerm;
		this.dataPerm = dataPerm;
		this.createUser = createUser;
		this.createTime = createTime;
		this.updateUser = updateUser;
		this.updateTime = updateTime;
	}

	/**
	 * Delegates to the twelve-argument constructor first, then assigns isUser, so isUser is the
	 * only field it sets on its own. For example, passing 1 as the last argument yields a role
	 * whose getIsUser returns 1.
	 */
	public CoeCooperationRoleModel(String id, String teamId, String roleName, String roleDesc, int roleType, String appPerm, String actionPerm, String dataPerm, String createUser, Timestamp createTime, String updateUser, Timestamp updateTime, int isUser) {
		this(id, teamId, roleName, roleDesc, roleType, appPerm, actionPerm, dataPerm, createUser, createTime, updateUser, updateTime);
		this.isUser = isUser;
	}
	
	
	
	/** 主键: **/
	private String id;

	/** 团队ID: **/
	private String teamId;

	/** 角色名称: **/
	private String roleName;

	/** 角色描述: **/
	private String roleDesc;

	/** 角色类型: **/
	private int roleType;

	/** 应用权限: **/
	private String appPerm;

	/** 操作权限: **/
	private String actionPerm;

	/** 数据权限: **/
	private String dataPerm;

	/** 创建人: **/
	private String createUser;

	/** 创建时间: **/
	private Timestamp createTime;

	/** 更新人: **/
	private String updateUser;

	/** 更新时间: **/
	private Timestamp updateTime;

	/**
	 * Backs the ISUSER column; as a primitive int it is 0 unless a constructor or setter changes
	 * it, never null.
	 */
	private int isUser;

	/**
	 * Returns the raw id, which may be null, unlike the blank-mapped String getters that follow.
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
	
	public String getRoleName() {
		return null2Blank(roleName);
	}

	public void setRoleName(String roleName) {
		this.roleName = roleName;
	}
	
	public String getRoleDesc() {
		return null2Blank(roleDesc);
	}

	public void setRoleDesc(String roleDesc) {
		this.roleDesc = roleDesc;
	}
	
	/**
	 * Returns 0 for a bean that never had roleType set, because the field is a primitive int.
	 */
	public int getRoleType() {
		return roleType;
	}

	public void setRoleType(int roleType) {
		this.roleType = roleType;
	}
	
	public String getAppPerm() {
		return null2Blank(appPerm);
	}

	public void setAppPerm(String appPerm) {
		this.appPerm = appPerm;
	}
	
	public String getActionPerm() {
		return null2Blank(actionPerm);
	}

	public void setActionPerm(String actionPerm) {
		this.actionPerm = actionPerm;
	}
	
	/**
	 * Maps null to "", so a caller cannot tell an unset permission string from an empty one.
	 */
	public String getDataPerm() {
		return null2Blank(dataPerm);
	}

	public void setDataPerm(String dataPerm) {
		this.dataPerm = dataPerm;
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
	
	public Timestamp getUpdateTime() {
		return updateTime;
	}

	public void setUpdateTime(Timestamp updateTime) {
		this.updateTime = updateTime;
	}
	
	public int getIsUser() {
		return isUser;
	}

	public void setIsUser(int isUser) {
		this.isUser = isUser;
	}

	/**
	 * Turns null into "" for the String getters and returns any other value unchanged.
	 */
	private String null2Blank(String str) {
		return str == null ? "" : str;
	}
}
