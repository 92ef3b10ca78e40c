// Stand-in for the platform: a directory of the portal navigation (none are kept here).
package com.evvalio.bpms.commons.portal.navigation.model;

public class NavigationDirectoryModel {
	private String id;
	private String systemId;
	private int orderIndex;
	private boolean activity;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getSystemId() {
		return systemId;
	}

	public void setSystemId(String systemId) {
		this.systemId = systemId;
	}

	public int getOrderIndex() {
		return orderIndex;
	}

	public void setOrderIndex(int orderIndex) {
		this.orderIndex = orderIndex;
	}

	public boolean isActivity() {
		return activity;
	}

	public void setActivity(boolean activity) {
		this.activity = activity;
	}
}
