/*
 * Bean linking a groupId to a roleId, with its own row id; it holds no logic.
 */
package com.evvalio.apps.coe.pal.pal.manage.publish.model;

import com.evvalio.bpms.commons.mvc.model.ModelBean;

/**
 * 用户小组的角色（APP_ACT_COE_PAL_USERGRP_ROLE）
 */
public class PublishUserGroupRoleModel extends ModelBean {

	private String id;
	/**
	 * Both ids are plain strings with no checks in this class.
	 */
	private String groupId;
	private String roleId;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getGroupId() {
		return groupId;
	}

	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	public String getRoleId() {
		return roleId;
	}

	public void setRoleId(String roleId) {
		this.roleId = roleId;
	}
}
