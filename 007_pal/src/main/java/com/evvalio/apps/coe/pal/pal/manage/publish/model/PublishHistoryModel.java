/*
 * Bean for one publish history row. PublishHistory binds each field to the same-named column on
 * insert, its mapper fills them back, and PublishHistoryCache stores these objects.
 */
package com.evvalio.apps.coe.pal.pal.manage.publish.model;

import java.sql.Timestamp;
import com.evvalio.bpms.commons.mvc.model.ModelBean;

/**
 * 发布历史（APP_ACT_COE_PAL_PUBLISH）
 */
public class PublishHistoryModel extends ModelBean {

	/**
	 * PublishHistory.insert sets this to a new UUID when it is empty.
	 */
	private String id;
	private String processInstId;
	private String wsId;
	private String userId;
	private String auditorId;
	/**
	 * Mapped with getTimestamp, so a NULL column becomes null here.
	 */
	private Timestamp publishDate;
	private String publishDesc;
	private String teamId;
	/**
	 * These three counts are primitive ints read with getInt, so missing values become 0; they are
	 * stored in the PUBLISHNEW, PUBLISHCHANGE and PUBLISHSTOP columns.
	 */
	private int publishNew;
	private int publishChange;
	private int publishStop;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getProcessInstId() {
		return processInstId;
	}

	public void setProcessInstId(String processInstId) {
		this.processInstId = processInstId;
	}

	public String getWsId() {
		return wsId;
	}

	public void setWsId(String wsId) {
		this.wsId = wsId;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getAuditorId() {
		return auditorId;
	}

	public void setAuditorId(String auditorId) {
		this.auditorId = auditorId;
	}

	public Timestamp getPublishDate() {
		return publishDate;
	}

	public void setPublishDate(Timestamp publishDate) {
		this.publishDate = publishDate;
	}

	public String getPublishDesc() {
		return publishDesc;
	}

	public void setPublishDesc(String publishDesc) {
		this.publishDesc = publishDesc;
	}

	public String getTeamId() {
		return teamId;
	}

	public void setTeamId(String teamId) {
		this.teamId = teamId;
	}

	public int getPublishNew() {
		return publishNew;
	}

	public void setPublishNew(int publishNew) {
		this.publishNew = publishNew;
	}

	public int getPublishChange() {
		return publishChange;
	}

	public void setPublishChange(int publishChange) {
		this.publishChange = publishChange;
	}

	public int getPublishStop() {
		return publishStop;
	}

	public void setPublishStop(int publishStop) {
		this.publishStop = publishStop;
	}
}
