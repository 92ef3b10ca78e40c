/*
 * ModelBean for one stream comment. It holds a streamId, a comment id and type, the text and
 * attached data, a transStreamId, the client IP address and device type, an anonymity flag, and
 * the creator with the creation time. It has no logic; each field has its own getter and setter.
 */
package com.evvalio.apps.network.model;

import com.evvalio.bpms.commons.mvc.model.ModelBean;
import java.sql.Timestamp;

/**
 * 动态评论
 */
public class NetworkStreamCommentModel extends ModelBean {
	private String id;
	/**
	 * streamId, commentId and transStreamId are three separate strings besides id, and nothing
	 * here checks that they refer to existing records.
	 */
	private String streamId;
	private String commentId;
	private String commentType;
	private String commentContent;
	/**
	 * A single String, not a list, so several attachments have to be encoded into it by the
	 * caller.
	 */
	private String attached;
	private String transStreamId;
	/**
	 * Stored as given; no format check is made on the address.
	 */
	private String ipAddress;
	private String deviceType;
	private String isAnonymity;
	private String createUserId;
	private String createUserName;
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

	public String getCommentId() {
		return commentId;
	}

	public void setCommentId(String commentId) {
		this.commentId = commentId;
	}

	public String getCommentType() {
		return commentType;
	}

	public void setCommentType(String commentType) {
		this.commentType = commentType;
	}

	public String getCommentContent() {
		return commentContent;
	}

	public void setCommentContent(String commentContent) {
		this.commentContent = commentContent;
	}

	public String getAttached() {
		return attached;
	}

	public void setAttached(String attached) {
		this.attached = attached;
	}

	public String getTransStreamId() {
		return transStreamId;
	}

	public void setTransStreamId(String transStreamId) {
		this.transStreamId = transStreamId;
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
