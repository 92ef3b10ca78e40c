/*
 * Plain bean for one entry in the team role list. It holds an id, a name, a description, an
 * integer role type and an icon string, all set by the caller with no checks.
 */
package com.evvalio.apps.coe.pal.cooperation.dto;

/**
 * 小组角色列表中的一个角色（icon为角色类型的图标字符）
 */
public class CooperationRoleDto {

	private String roleId;
	private String roleName;
	private String roleDesc;
	/**
	 * A primitive int, so an unset type reads as 0.
	 */
	private int roleType;
	private String icon;

	public String getRoleId() {
		return roleId;
	}

	public void setRoleId(String roleId) {
		this.roleId = roleId;
	}

	public String getRoleName() {
		return roleName;
	}

	public void setRoleName(String roleName) {
		this.roleName = roleName;
	}

	public String getRoleDesc() {
		return roleDesc;
	}

	public void setRoleDesc(String roleDesc) {
		this.roleDesc = roleDesc;
	}

	public int getRoleType() {
		return roleType;
	}

	public void setRoleType(int roleType) {
		this.roleType = roleType;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}
}
