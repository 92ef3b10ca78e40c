/*
 * Holds one quick-link group row. The constants give the table name and the column names for the
 * four fields, and the accessors pass values through with no defaults, unlike the other XPages
 * models.
 */
package com.evvalio.apps.addons.xpages.model;

import com.evvalio.bpms.commons.mvc.model.ModelBean;

/**
 * 功能快捷栏分组的实体类
 */
public class XPagesLinkGroupModel extends ModelBean {
	private static final long serialVersionUID = 1L;
	//数据库表名
	public static final String DATABASE_ENTITY = "APP_ACT_LINK_QUICKLY";
	//数据库表字段属性
	public static final String ID = "ID";
	public static final String GROUPKEY = "GROUPKEY";
	public static final String VIEWTYPE = "VIEWTYPE";
	public static final String LOCKED = "LOCKED";

	/**
	 * Each field matches the column constant of the same name, and all four stay null until set.
	 */
	public String id;
	public String groupKey;
	public String viewType;
	public String locked;

	//get set方法
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getGroupKey() {
		return groupKey;
	}

	public void setGroupKey(String groupKey) {
		this.groupKey = groupKey;
	}

	public String getViewType() {
		return viewType;
	}

	public void setViewType(String viewType) {
		this.viewType = viewType;
	}

	public String getLocked() {
		return locked;
	}

	public void setLocked(String locked) {
		this.locked = locked;
	}
}
