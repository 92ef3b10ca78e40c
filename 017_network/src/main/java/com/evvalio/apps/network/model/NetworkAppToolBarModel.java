/*
 * ModelBean for one app on a team toolbar: which team and which app, whether it is shown, its
 * order, and who created it and when.
 */
package com.evvalio.apps.network.model;

import com.evvalio.bpms.commons.mvc.model.ModelBean;
import java.sql.Timestamp;

/**
 * 小组工具栏的应用
 */
public class NetworkAppToolBarModel extends ModelBean {
	private String id;
	private String teamId;
	private String appId;
	/**
	 * Kept as a String, not a boolean; what value means "shown" is decided outside this class.
	 */
	private String isShow;
	/**
	 * Also a String, so sorting on it compares text: "10" sorts before "9" unless the values are
	 * padded.
	 */
	private String orderNo;
	private String createUserId;
	private String createUserName;
	private Timestamp createTime;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTeamId() {
		return teamId;
	}

	public void setTeamId(String teamId) {
		this.teamId = teamId;
	}

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public String getIsShow() {
		return isShow;
	}

	public void setIsShow(String isShow) {
		this.isShow = isShow;
	}

	public String getOrderNo() {
		return orderNo;
	}

	public void setOrderNo(String orderNo) {
		this.orderNo = orderNo;
	}

	public String getCreateUserId() {
		return createUserId;
	}

	public void setCreateUserId(String createUserId) {
		this.createUserId = createUserId;
	}

	public String getCreateUserName() {
		return createUserName;
	}

	public void setCreateUserName(String createUserName) {
		this.createUserName = createUserName;
	}

	public Timestamp getCreateTime() {
		return createTime;
	}

	public void setCreateTime(Timestamp createTime) {
		this.createTime = createTime;
	}
}
