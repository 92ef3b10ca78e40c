/*
 * Plain bean for one row of the portal channel table, one private field per column with a getter
 * and setter and no other logic.
 */
package com.evvalio.apps.coe.pal.portal.model;

import java.sql.Timestamp;
import com.evvalio.bpms.commons.mvc.model.PlatformMetaModelBean;

/**
 * 门户频道（SYS_COE_NAV_CHANNEL）
 */
public class CoENavChannelModel extends PlatformMetaModelBean {

	private int id;
	/**
	 * createUser and createDate start as null, while the text fields start as "", so only these
	 * two need null handling on a fresh instance.
	 */
	private String createUser;
	private Timestamp createDate;
	private String channelTitle = "";
	/**
	 * classImpl and defaultView are stored as plain strings; nothing in this class loads, resolves
	 * or checks them.
	 */
	private String classImpl = "";
	private String defaultView = "";
	private int orderIndex;
	/**
	 * isSystem is a string flag, not a boolean, and a new channel starts with "0" until a setter
	 * replaces it.
	 */
	private String isSystem = "0";
	private String UUID = "";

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

	public String getChannelTitle() {
		return channelTitle;
	}

	public void setChannelTitle(String channelTitle) {
		this.channelTitle = channelTitle;
	}

	public String getClassImpl() {
		return classImpl;
	}

	public void setClassImpl(String classImpl) {
		this.classImpl = classImpl;
	}

	public String getDefaultView() {
		return defaultView;
	}

	public void setDefaultView(String defaultView) {
		this.defaultView = defaultView;
	}

	public int getOrderIndex() {
		return orderIndex;
	}

	public void setOrderIndex(int orderIndex) {
		this.orderIndex = orderIndex;
	}

	public String getIsSystem() {
		return isSystem;
	}

	public void setIsSystem(String isSystem) {
		this.isSystem = isSystem;
	}

	public String getUUID() {
		return UUID;
	}

	public void setUUID(String UUID) {
		this.UUID = UUID;
	}
}
