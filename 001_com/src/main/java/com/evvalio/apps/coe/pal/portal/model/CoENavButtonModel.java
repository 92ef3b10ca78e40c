/*
 * Plain bean for one row of the portal sidebar button table: each column is a private field with a
 * matching getter and setter, and no method reads or changes any other field.
 */
package com.evvalio.apps.coe.pal.portal.model;

import java.sql.Timestamp;
import com.evvalio.bpms.commons.mvc.model.PlatformMetaModelBean;

/**
 * 门户侧边栏按钮（SYS_COE_NAV_BUTTON）
 */
public class CoENavButtonModel extends PlatformMetaModelBean {

	private int id;
	/**
	 * createUser and createDate start as null, unlike the text fields below, so code reading them
	 * from a fresh instance must allow for null.
	 */
	private String createUser;
	private Timestamp createDate;
	/**
	 * The text fields start as empty strings, so an unset title, tip, target, icon or action reads
	 * as "" rather than null; a setter given null still stores null.
	 */
	private String menuTitle = "";
	private String menuTip = "";
	private String target = "";
	private String menuIcon = "";
	/**
	 * orderIndex defaults to 0, and nothing here enforces a range or uniqueness among buttons.
	 */
	private int orderIndex;
	private String actionType = "";
	private String actionValue = "";
	/**
	 * The UUID string is separate from the numeric id, and navSliderUUID is a separate string too;
	 * all are stored exactly as given, with no generation or format check.
	 */
	private String UUID = "";
	private String navSliderUUID = "";

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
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

	public String getMenuTitle() {
		return menuTitle;
	}

	public void setMenuTitle(String menuTitle) {
		this.menuTitle = menuTitle;
	}

	public String getMenuTip() {
		return menuTip;
	}

	public void setMenuTip(String menuTip) {
		this.menuTip = menuTip;
	}

	public String getTarget() {
		return target;
	}

	public void setTarget(String target) {
		this.target = target;
	}

	public String getMenuIcon() {
		return menuIcon;
	}

	public void setMenuIcon(String menuIcon) {
		this.menuIcon = menuIcon;
	}

	public int getOrderIndex() {
		return orderIndex;
	}

	public void setOrderIndex(int orderIndex) {
		this.orderIndex = orderIndex;
	}

	public String getActionType() {
		return actionType;
	}

	public void setActionType(String actionType) {
		this.actionType = actionType;
	}

	public String getActionValue() {
		return actionValue;
	}

	public void setActionValue(String actionValue) {
		this.actionValue = actionValue;
	}

	public String getUUID() {
		return UUID;
	}

	public void setUUID(String UUID) {
		this.UUID = UUID;
	}

	public String getNavSliderUUID() {
		return navSliderUUID;
	}

	public void setNavSliderUUID(String navSliderUUID) {
		this.navSliderUUID = navSliderUUID;
	}
}
