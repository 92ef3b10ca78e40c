/*
 * Represents a topic by its name and a count, scoped by network and team ids, with creator and
 * activity audit data. It is a plain ModelBean whose accessors store and return values unchanged.
 */
package com.evvalio.apps.network.model;

import com.evvalio.bpms.commons.mvc.model.ModelBean;
import java.sql.Timestamp;

/**
 * 话题
 */
public class NetworkTopicModel extends ModelBean {
	private String id;
	private String topicName;
	/**
	 * A primitive int, so it reads 0 rather than null until set, and no range is enforced.
	 */
	private int topicCount;
	/**
	 * Network and team ids are both kept; either may be null, since nothing requires them.
	 */
	private String networkId;
	private String teamId;
	private String createUserId;
	private String createUserName;
	private Timestamp createTime;
	/**
	 * Latest activity timestamp, null until a caller sets it.
	 */
	private Timestamp lastActive;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTopicName() {
		return topicName;
	}

	public void setTopicName(String topicName) {
		this.topicName = topicName;
	}

	public int getTopicCount() {
		return topicCount;
	}

	public void setTopicCount(int topicCount) {
		this.topicCount = topicCount;
	}

	public String getNetworkId() {
		return networkId;
	}

	public void setNetworkId(String networkId) {
		this.networkId = networkId;
	}

	public String getTeamId() {
		return teamId;
	}

	public void setTeamId(String teamId) {
		this.teamId = teamId;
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
