/*
 * Bean for one portal user group, written and read by PublishUserGroup and kept in
 * PublishUserGroupCache.
 */
package com.evvalio.apps.coe.pal.pal.manage.publish.model;

import java.sql.Timestamp;
import com.evvalio.bpms.commons.mvc.model.ModelBean;

/**
 * 发布门户的用户小组（APP_ACT_COE_PAL_USERGRP）
 */
public class PublishUserGroupModel extends ModelBean {

	/**
	 * PublishUserGroup.insert fills this with a UUID when it is empty, and update and delete
	 * locate the row by it.
	 */
	private String id;
	private String wsId;
	private String groupCode;
	/**
	 * Free-text category; PublishUserGroup.getCategoryList returns the distinct non-null values in
	 * use.
	 */
	private String category;
	private String groupName;
	private String groupDesc;
	/**
	 * PublishUserGroup writes createUser and createDate only on insert; its update does not change
	 * them in the table.
	 */
	private String createUser;
	private Timestamp createDate;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getWsId() {
		return wsId;
	}

	public void setWsId(String wsId) {
		this.wsId = wsId;
	}

	public String getGroupCode() {
		return groupCode;
	}

	public void setGroupCode(String groupCode) {
		this.groupCode = groupCode;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public String getGroupDesc() {
		return groupDesc;
	}

	public void setGroupDesc(String groupDesc) {
		this.groupDesc = groupDesc;
	}

	public String getCreateUser() {
		return createUser;
	}

	public void setCreateUser(String createUser) {
		this.createUser = createUser;
	}

	public Timestamp getCreateDate() {
		return createDate;
	}

	public void setCreateDate(Timestamp createDate) {
		this.createDate = createDate;
	}
}
