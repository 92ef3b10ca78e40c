package com.evvalio.apps.workbench.model;

import com.alibaba.fastjson.JSONArray;

/**
 * One panel of the workbench: its position, menu id, box name, title, icons, link (url, cmd,
 * target), extension type, hidden flag and its conditions.
 */
public class PanelModel {
	private int index;
	private String menuID;
	private String boxName;
	private String title;
	private String icon;
	private String simpleIcon;
	private String url;
	private String cmd;
	private String target;
	private String extendType;
	private boolean hidden;
	/**
	 * Both condition arrays are raw fastjson arrays. The getters hand out the stored array itself,
	 * so a caller's edits change this model, and both stay null until set.
	 */
	private JSONArray condition;
	private JSONArray naturalCondition;

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public String getMenuID() {
		return menuID;
	}

	public void setMenuID(String menuID) {
		this.menuID = menuID;
	}

	public String getBoxName() {
		return boxName;
	}

	public void setBoxName(String boxName) {
		this.boxName = boxName;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public String getSimpleIcon() {
		return simpleIcon;
	}

	public void setSimpleIcon(String simpleIcon) {
		this.simpleIcon = simpleIcon;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getCmd() {
		return cmd;
	}

	public void setCmd(String cmd) {
		this.cmd = cmd;
	}

	public String getTarget() {
		return target;
	}

	public void setTarget(String target) {
		this.target = target;
	}

	public String getExtendType() {
		return extendType;
	}

	public void setExtendType(String extendType) {
		this.extendType = extendType;
	}

	public boolean isHidden() {
		return hidden;
	}

	public void setHidden(boolean hidden) {
		this.hidden = hidden;
	}

	public JSONArray getCondition() {
		return condition;
	}

	public void setCondition(JSONArray condition) {
		this.condition = condition;
	}

	public JSONArray getNaturalCondition() {
		return naturalCondition;
	}

	public void setNaturalCondition(JSONArray naturalCondition) {
		this.naturalCondition = naturalCondition;
	}
}
