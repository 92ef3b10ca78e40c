/*
 * Member row in team detail that gathers all of one user's roles in the team. For each role, the
 * caller appends its id to roleIds, its type to roleTypes, and its name through addRoleName.
 * getRoleType then reduces the collected types to one value. roleId is a separate single value
 * with its own setter.
 */
package com.evvalio.apps.coe.pal.cooperation.dto;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 小组详情中的一个成员：用户、部门，以及在小组中的全部角色（roleName为各角色名称以逗号连接）
 */
public class CooperationManageListTeamMemberDto {

	private String userId;
	private String userName;
	private boolean close;
	private String email;
	private String deptId;
	private String deptName;
	private String teamId;
	private String teamName;
	private String roleId;
	/**
	 * This can only be built up through addRoleName, since there is no setter.
	 */
	private String roleName;
	private List<String> roleIds = new ArrayList<>();
	/**
	 * This list matches roleIds only if callers add to both together. Nothing here makes their
	 * lengths equal.
	 */
	private List<Integer> roleTypes = new ArrayList<>();
	private boolean isOlderVersion;
	private boolean hasUserPerm;

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public boolean isClose() {
		return close;
	}

	public void setClose(boolean close) {
		this.close = close;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getDeptId() {
		return deptId;
	}

	public void setDeptId(String deptId) {
		this.deptId = deptId;
	}

	public String getDeptName() {
		return deptName;
	}

	public void setDeptName(String deptName) {
		this.deptName = deptName;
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

	public String getRoleId() {
		return roleId;
	}

	public void setRoleId(String roleId) {
		this.roleId = roleId;
	}

	public String getRoleName() {
		return roleName;
	}

	public void addRoleName(String name) {
		// Names are joined with a comma and no space: adding "A" and then "B" gives "A,B". A null
		// or empty current value is replaced rather than extended, so there is never a leading
		// comma.
		this.roleName = roleName == null || roleName.isEmpty() ? name : roleName + "," + name;
	}

	public List<String> getRoleIds() {
		return roleIds;
	}

	public List<Integer> getRoleTypes() {
		return roleTypes;
	}

	/**
	 * 成员各角色中类型最小的一个（0管理员在前），无角色时为0
	 */
	public int getRoleType() {
		// For example, types [2, 0, 1] give 0.
		return roleTypes.isEmpty() ? 0 : Collections.min(roleTypes);
	}

	public boolean getIsOlderVersion() {
		return isOlderVersion;
	}

	public void setIsOlderVersion(boolean isOlderVersion) {
		this.isOlderVersion = isOlderVersion;
	}

	public boolean getHasUserPerm() {
		return hasUserPerm;
	}

	public void setHasUserPerm(boolean hasUserPerm) {
		this.hasUserPerm = hasUserPerm;
	}
}
