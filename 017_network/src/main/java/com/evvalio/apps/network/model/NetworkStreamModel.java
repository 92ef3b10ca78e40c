/*
 * ModelBean for one stream post. It holds its ids; the network, team and organisation; its type
 * and content; attached and cacheed data; channel, address, client IP and device; an anonymity
 * flag; the source it came from (app, type, id, parent id and department); a srcObjectContent
 * string; and the creator with the creation time. All 23 fields are private, each with a plain
 * getter and setter pair and no checks, so the model carries whatever its filler puts in.
 */
package com.evvalio.apps.network.model;

import com.evvalio.bpms.commons.mvc.model.ModelBean;
import java.sql.Timestamp;

/**
 * 动态
 */
public class NetworkStreamModel extends ModelBean {
	private String id;
	/**
	 * Distinct from id; both are Strings, and the class does not tie one to the other.
	 */
	private String streamId;
	private String networkId;
	private String teamId;
	private String orgId;
	private String streamType;
	private String streamContent;
	/**
	 * A single String, so any structure of attachments is encoded by the caller.
	 */
	private String attached;
	/**
	 * The field is spelled cacheed, so its accessors are getCacheed and setCacheed; code that maps
	 * by property name must use that spelling.
	 */
	private String cacheed;
	private String channelType;
	private String address;
	private String ipAddress;
	private String deviceType;
	/**
	 * A String flag, not a boolean, as in the other network models.
	 */
	private String isAnonymity;
	private String sourceAppId;
	private String sourceType;
	/**
	 * The class does not link sourceId to parentSourceId, and either one may be null.
	 */
	private String sourceId;
	private String parentSourceId;
	private String sourceDeptId;
	/**
	 * Free text with no length check here.
	 */
	private String srcObjectContent;
	private String createUserId;
	private String createUserName;
	/**
	 * The only time field on this model; there is no update stamp.
	 */
	private Timestamp createTime;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getStreamId() {
		return streamId;
	}

	public void setStreamId(String streamId) {
		this.streamId = streamId;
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

	public String getOrgId() {
		return orgId;
	}

	public void setOrgId(String orgId) {
		this.orgId = orgId;
	}

	public String getStreamType() {
		return streamType;
	}

	public void setStreamType(String streamType) {
		this.streamType = streamType;
	}

	public String getStreamContent() {
		return streamContent;
	}

	public void setStreamContent(String streamContent) {
		this.streamContent = streamContent;
	}

	public String getAttached() {
		return attached;
	}

	public void setAttached(String attached) {
		this.attached = attached;
	}

	public String getCacheed() {
		return cacheed;
	}

	public void setCacheed(String cacheed) {
		this.cacheed = cacheed;
	}

	public String getChannelType() {
		return channelType;
	}

	public void setChannelType(String channelType) {
		this.channelType = channelType;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getIpAddress() {
		return ipAddress;
	}

	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}

	public String getDeviceType() {
		return deviceType;
	}

	public void setDeviceType(String deviceType) {
		this.deviceType = deviceType;
	}

	public String getIsAnonymity() {
		return isAnonymity;
	}

	public void setIsAnonymity(String isAnonymity) {
		this.isAnonymity = isAnonymity;
	}

	public String getSourceAppId() {
		return sourceAppId;
	}

	public void setSourceAppId(String sourceAppId) {
		this.sourceAppId = sourceAppId;
	}

	public String getSourceType() {
		return sourceType;
	}

	public void setSourceType(String sourceType) {
		this.sourceType = sourceType;
	}

	public String getSourceId() {
		return sourceId;
	}

	public void setSourceId(String sourceId) {
		this.sourceId = sourceId;
	}

	public String getParentSourceId() {
		return parentSourceId;
	}

	public void setParentSourceId(String parentSourceId) {
		this.parentSourceId = parentSourceId;
	}

	public String getSourceDeptId() {
		return sourceDeptId;
	}

	public void setSourceDeptId(String sourceDeptId) {
		this.sourceDeptId = sourceDeptId;
	}

	public String getSrcObjectContent() {
		return srcObjectContent;
	}

	public void setSrcObjectContent(String srcObjectContent) {
		this.srcObjectContent = srcObjectContent;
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
