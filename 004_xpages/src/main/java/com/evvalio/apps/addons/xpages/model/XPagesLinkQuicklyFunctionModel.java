/*
 * Entity bean for a quick link to a function. It holds the owning group, name, address, type, open
 * target, icon, order, owning user and group name, plus two extension strings. It extends
 * ModelBean and only stores values; every accessor reads or writes the matching public field
 * directly.
 */
package com.evvalio.apps.addons.xpages.model;

import com.evvalio.bpms.commons.mvc.model.ModelBean;

/**
 * 功能快捷链接的实体类
 */
public class XPagesLinkQuicklyFunctionModel extends ModelBean {

	private static final long serialVersionUID = 1L;

	/**
	 * The fields are public as well as exposed through getters and setters, so callers can bypass
	 * the accessors. Every value, including order and type, is a String.
	 */
	public String id;
	public String pId;//所属分组id
	public String linkName;//链接名称
	public String linkUrl;//链接地址
	public String linkType;//链接类型，0表单，其他为链接
	public String linkTarget;//打开方式
	public String iconUrl;//图标
	/**
	 * Held as a string, so comparing two values as strings puts "10" before "9".
	 */
	public String orderIndex;//排序
	public String userId;//所属用户，*为全部用户
	public String groupName;//分组名称
	public String ext1;//链接标识符
	public String ext2;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	/**
	 * Named getpId rather than getPId so the accessor matches the field pId character for
	 * character.
	 */
	public String getpId() {
		return pId;
	}

	public void setpId(String pId) {
		this.pId = pId;
	}

	public String getLinkName() {
		return linkName;
	}

	public void setLinkName(String linkName) {
		this.linkName = linkName;
	}

	public String getLinkUrl() {
		return linkUrl;
	}

	public void setLinkUrl(String linkUrl) {
		this.linkUrl = linkUrl;
	}

	public String getLinkType() {
		return linkType;
	}

	public void setLinkType(String linkType) {
		this.linkType = linkType;
	}

	public String getLinkTarget() {
		return linkTarget;
	}

	public void setLinkTarget(String linkTarget) {
		this.linkTarget = linkTarget;
	}

	public String getIconUrl() {
		return iconUrl;
	}

	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}

	public String getOrderIndex() {
		return orderIndex;
	}

	public void setOrderIndex(String orderIndex) {
		this.orderIndex = orderIndex;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public String getExt1() {
		return ext1;
	}

	public void setExt1(String ext1) {
		this.ext1 = ext1;
	}

	public String getExt2() {
		return ext2;
	}

	public void setExt2(String ext2) {
		this.ext2 = ext2;
	}
}
