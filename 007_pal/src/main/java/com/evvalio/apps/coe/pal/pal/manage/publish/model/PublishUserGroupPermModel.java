/*
 * Bean for one group permission row: a groupId, an int permType and a resourceId, plus its own id.
 */
package com.evvalio.apps.coe.pal.pal.manage.publish.model;

import com.evvalio.bpms.commons.mvc.model.ModelBean;

/**
 * 用户小组可访问的资源（APP_ACT_COE_PAL_USERGRP_PERM）
 */
public class PublishUserGroupPermModel extends ModelBean {

	private String id;
	private String groupId;
	/**
	 * permType is a primitive int, so an unset type reads 0; its values are not defined in this
	 * class.
	 */
	private int permType;
	private String resourceId;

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

	public int getPermType() {
		return permType;
	}

	public void setPermType(int permType) {
		this.permType = permType;
	}

	public String getResourceId() {
		return resourceId;
	}

	public void setResourceId(String resourceId) {
		this.resourceId = resourceId;
	}
}
