package com.evvalio.apps.workbench.profile.model;

/**
 * A user-defined workbench group: id, display name and icon, all plain strings with no checks.
 */
public class WorkbenchGroupModel {
	private String customGroupId;
	private String customGroupName;
	private String icon;

	public String getCustomGroupId() {
		return customGroupId;
	}

	public void setCustomGroupId(String customGroupId) {
		this.customGroupId = customGroupId;
	}

	public String getCustomGroupName() {
		return customGroupName;
	}

	public void setCustomGroupName(String customGroupName) {
		this.customGroupName = customGroupName;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}
}
