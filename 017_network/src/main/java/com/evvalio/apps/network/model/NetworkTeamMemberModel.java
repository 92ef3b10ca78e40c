/*
 * Holds one team membership as a ModelBean: which user belongs to which team, how they joined,
 * their member type and status, who created the record and when, and the latest activity time. It
 * has only getters and setters with no checks or defaults, so every field is null until set.
 */
package com.evvalio.apps.network.model;

import com.evvalio.bpms.commons.mvc.model.ModelBean;
import java.sql.Timestamp;

/**
 * 小组成员
 */
public class NetworkTeamMemberModel extends ModelBean {
	/**
	 * Identifier of the membership row itself, distinct from teamId and userId.
	 */
	private String id;
	private String teamId;
	private String userId;
	/**
	 * Join type and join status are kept as unchecked strings; callers decide which values are
	 * meaningful.
	 */
	private String joinType;
	private String joinStatus;
	/**
	 * Member type and member status are also unchecked strings, held apart from the join fields.
	 */
	private String memberType;
	private String memberStatus;
	private String createUserId;
	private String createUserName;
	private Timestamp createTime;
	/**
	 * Stays null until a caller records activity; nothing here updates it.
	 */
	private Timestamp lastActive;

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

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getJoinType() {
		return joinType;
	}

	public void setJoinType(String joinType) {
		this.joinType = joinType;
	}

	public String getJoinStatus() {
		return joinStatus;
	}

	public void setJoinStatus(String joinStatus) {
		this.joinStatus = joinStatus;
	}

	public String getMemberType() {
		return memberType;
	}

	public void setMemberType(String memberType) {
		this.memberType = memberType;
	}

	public String getMemberStatus() {
		return memberStatus;
	}

	public void setMemberStatus(String memberStatus) {
		this.memberStatus = memberStatus;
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

	public Timestamp getLastActive() {
		return lastActive;
	}

	public void setLastActive(Timestamp lastActive) {
		this.lastActive = lastActive;
	}
}
