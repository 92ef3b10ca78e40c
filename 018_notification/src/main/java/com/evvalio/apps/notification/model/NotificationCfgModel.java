/*
 * Holds one registered app's notification flags, close, store and important, identified by id;
 * each flag is false until set.
 */
package com.evvalio.apps.notification.model;

/**
 * 注册应用的通知策略（关闭、存档、重要），对应表APP_ACT_NOTIFICATION_CFG，ID为注册标识
 */
public class NotificationCfgModel {

	/**
	 * The class comment says this id is the register identifier, the same value messages carry in
	 * registerId.
	 */
	private String id;
	private boolean close;
	private boolean store;
	private boolean important;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public boolean isClose() {
		return close;
	}

	public void setClose(boolean close) {
		this.close = close;
	}

	public boolean isStore() {
		return store;
	}

	public void setStore(boolean store) {
		this.store = store;
	}

	public boolean isImportant() {
		return important;
	}

	public void setImportant(boolean important) {
		this.important = important;
	}
}
