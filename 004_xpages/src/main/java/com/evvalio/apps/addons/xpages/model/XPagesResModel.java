/*
 * Entity bean for one XPages resource record: creator and last updater with their timestamps, plus
 * category, name, description, size and sort key. It extends ModelBean, and each accessor maps
 * straight onto a public field.
 */
package com.evvalio.apps.addons.xpages.model;

import com.evvalio.bpms.commons.mvc.model.ModelBean;

import java.sql.Timestamp;

/**
 * XPages资源的实体类，保存在资源目录的json文件中
 */
public class XPagesResModel extends ModelBean {

	private static final long serialVersionUID = 1L;

	/**
	 * Public fields sit beside the accessors, so code may read or write either way.
	 */
	public String id;//资源Id
	public String createUser;//创建者
	/**
	 * The Timestamp fields stay null until set; sort below is a primitive and cannot be null.
	 */
	public Timestamp createTime;//创建时间
	public String updateUser;//最近修改者
	public Timestamp updateTime;//最近修改时间
	public String categoryName;//分类名称
	public String name;//资源名称
	public String desc;//资源描述
	/**
	 * Size is free text, so no unit or numeric value is enforced here.
	 */
	public String size;//资源大小
	/**
	 * An int that was never set carries 0, so such a record ranks before any positive sort value.
	 */
	public int sort;//排序，值越小越前

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getCreateUser() {
		return createUser;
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
		return updateUser;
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

	public String getCategoryName() {
		return categoryName;
	}

	public void setCategoryName(String categoryName) {
		this.categoryName = categoryName;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public String getSize() {
		return size;
	}

	public void setSize(String size) {
		this.size = size;
	}

	public int getSort() {
		return sort;
	}

	public void setSort(int sort) {
		this.sort = sort;
	}
}
