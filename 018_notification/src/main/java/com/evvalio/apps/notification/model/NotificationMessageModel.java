/*
 * Holds one notification message: its source app and registration, owner and target users,
 * content, level, timestamps and the read and to-mobile flags. The notification caches index it by
 * targetId, registerId and appId, sort it by createTime or readTime, and choose the unread or read
 * cache from the READED flag they load by.
 */
package com.evvalio.apps.notification.model;

import java.sql.Timestamp;

/**
 * 通知消息，对应表APP_ACT_NOTIFICATION_MSG
 */
public class NotificationMessageModel {

	private String id;
	/**
	 * Key for RegisterIndex in both notification caches; NotificationCfgModel ids use the same
	 * register value.
	 */
	private String registerId;
	private String appId;
	private String ownerId;
	/**
	 * Key for TargetIndex; per-user message lists are looked up by this value.
	 */
	private String targetId;
	private String notifyContent;
	private String notifyLevel;
	/**
	 * Sort key for newest-first lists; messages with a null createTime are placed last.
	 */
	private Timestamp createTime;
	/**
	 * Sort key for the read-time history list; it stays null while the message is unread.
	 */
	private Timestamp readTime;
	private boolean readed;
	/**
	 * A primitive flag, false until set; ActiveNotificationMessageCache.putModel receives its own
	 * toMobile argument separately.
	 */
	private boolean toMobile;
	private String sourceId;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getRegisterId() {
		return registerId;
	}

	public void setRegisterId(String registerId) {
		this.registerId = registerId;
	}

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public String getOwnerId() {
		return ownerId;
	}

	public void setOwnerId(String ownerId) {
		this.ownerId = ownerId;
	}

	public String getTargetId() {
		return targetId;
	}

	public void setTargetId(String targetId) {
		this.targetId = targetId;
	}

	public String getNotifyContent() {
		return notifyContent;
	}

	public void setNotifyContent(String notifyContent) {
		this.notifyContent = notifyContent;
	}

	public String getNotifyLevel() {
		return notifyLevel;
	}

	public void setNotifyLevel(String notifyLevel) {
		this.notifyLevel = notifyLevel;
	}

	public Timestamp getCreateTime() {
		return createTime;
	}

	public void setCreateTime(Timestamp createTime) {
		this.createTime = createTime;
	}

	public Timestamp getReadTime() {
		return readTime;
	}

	public void setReadTime(Timestamp readTime) {
		this.readTime = readTime;
	}

	public boolean isReaded() {
		return readed;
	}

	public void setReaded(boolean readed) {
		this.readed = readed;
	}

	public boolean isToMobile() {
		return toMobile;
	}

	public void setToMobile(boolean toMobile) {
		this.toMobile = toMobile;
	}

	public String getSourceId() {
		return sourceId;
	}

	public void setSourceId(String sourceId) {
		this.sourceId = sourceId;
	}
}
