/*
 * ModelBean for one app attached to a network: record id, network id, app id, an app type string
 * and a last-active timestamp, all reached through plain getters and setters.
 */
package com.evvalio.apps.network.model;

import com.evvalio.bpms.commons.mvc.model.ModelBean;
import java.sql.Timestamp;

/**
 * 网络的应用
 */
public class NetworkAppListModel extends ModelBean {
	private String id;
	private String networkId;
	private String appId;
	private String appType;
	/**
	 * The setter keeps the caller's Timestamp object, so changing that object later changes this
	 * model.
	 */
	private Timestamp lastActive;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getNetworkId() {
		return networkId;
	}

	public void setNetworkId(String networkId) {
		this.networkId = networkId;
	}

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public String getAppType() {
		return appType;
	}

	public void setAppType(String appType) {
		this.appType = appType;
	}

	public Timestamp getLastActive() {
		return lastActive;
	}

	public void setLastActive(Timestamp lastActive) {
		this.lastActive = lastActive;
	}
}
