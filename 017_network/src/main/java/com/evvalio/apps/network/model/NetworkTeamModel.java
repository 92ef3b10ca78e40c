/*
 * Describes one team within a network: name, description, logo, memo, status, type, and both
 * creation and update audit data. It is a plain ModelBean with paired getters and setters, no
 * validation and no derived values, so each field is exactly what was last set, or null.
 */
package com.evvalio.apps.network.model;

import com.evvalio.bpms.commons.mvc.model.ModelBean;
import java.sql.Timestamp;

/**
 * 工作网络小组
 */
public class NetworkTeamModel extends ModelBean {
	private String id;
	/**
	 * Identifier of the network the team belongs to; the team's own key is id.
	 */
	private String networkId;
	private String teamName;
	private String teamDesc;
	/**
	 * Holds whatever string the caller supplies for the logo; this class does not read or check
	 * it.
	 */
	private String teamLogo;
	private String teamMemo;
	/**
	 * Status and type are free strings with no fixed set of values enforced here.
	 */
	private String teamStatus;
	private String teamType;
	/**
	 * Creator id and name are stored independently, so setting one does not change the other.
	 */
	private String createUserId;
	private String createUserName;
	private Timestamp createTime;
	/**
	 * Update audit fields mirror the creation ones. Nothing here fills them in automatically when
	 * other fields change.
	 */
	private String updateUserId;
	private String updateUserName;
	private Timestamp updateTime;
	/**
	 * Latest activity time, separate from updateTime; each is set only by callers.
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

	public String getTeamName() {
		return teamName;
	}

	public void setTeamName(String teamName) {
		this.teamName = teamName;
	}

	public String getTeamDesc() {
		return teamDesc;
	}

	public void setTeamDesc(String teamDesc) {
		this.teamDesc = teamDesc;
	}

	public String getTeamLogo() {
		return teamLogo;
	}

	public void setTeamLogo(String teamLogo) {
		this.teamLogo = teamLogo;
	}

	public String getTeamMemo() {
		return teamMemo;
	}

	public void setTeamMemo(String teamMemo) {
		this.teamMemo = teamMemo;
	}

	public String getTeamStatus() {
		return teamStatus;
	}

	public void setTeamStatus(String teamStatus) {
		this.teamStatus = teamStatus;
	}

	public String getTeamType() {
		return teamType;
	}

	public void setTeamType(String teamType) {
		this.teamType = teamType;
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

	public String getUpdateUserId() {
		return updateUserId;
	}

	public void setUpdateUserId(String updateUserId) {
		this.updateUserId = updateUserId;
	}

	public String getUpdateUserName() {
		return updateUserName;
	}

	public void setUpdateUserName(String updateUserName) {
		this.updateUserName = updateUserName;
	}

	public Timestamp getUpdateTime() {
		return updateTime;
	}

	public void setUpdateTime(Timestamp updateTime) {
		this.updateTime = updateTime;
	}

	public Timestamp getLastActive() {
		return lastActive;
	}

	public void setLastActive(Timestamp lastActive) {
		this.lastActive = lastActive;
	}
}
