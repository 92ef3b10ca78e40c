package com.evvalio.apps.workbench.model;

/**
 * A user's common apps record; the apps are held together in the single string commonApp.
 */
public class CommonAppModel {
	private String id;
	private String userId;
	private String commonApp;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getCommonApp() {
		return commonApp;
	}

	public void setCommonApp(String commonApp) {
		this.commonApp = commonApp;
	}
}
