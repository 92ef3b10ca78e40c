// Stand-in for the platform: a system (top menu) of the portal navigation (none are kept here).
package com.evvalio.bpms.commons.portal.navigation.model;

public class NavigationSystemModel {
	private String id;
	private int orderIndex;
	private boolean activity;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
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
