/*
 * Bean for one process entry listed under a publish record, carrying pId, a repository id, an
 * action type string, a description, a date and a task id.
 */
package com.evvalio.apps.coe.pal.pal.manage.publish.model;

import java.sql.Timestamp;
import com.evvalio.bpms.commons.mvc.model.ModelBean;

/**
 * 发布历史中的流程清单（APP_ACT_COE_PAL_PUBLISH_LIST）
 */
public class PublishListHistoryModel extends ModelBean {

	private String id;
	private String pId;
	private String palRepositoryId;
	private String actionType;
	private String publishDesc;
	/**
	 * A Timestamp object, so it is null until a date is set.
	 */
	private Timestamp publishDate;
	private String taskId;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	/**
	 * The accessors are named getpId and setpId, so JavaBeans introspection reports the property
	 * as pId.
	 */
	public String getpId() {
		return pId;
	}

	public void setpId(String pId) {
		this.pId = pId;
	}

	public String getPalRepositoryId() {
		return palRepositoryId;
	}

	public void setPalRepositoryId(String palRepositoryId) {
		this.palRepositoryId = palRepositoryId;
	}

	public String getActionType() {
		return actionType;
	}

	public void setActionType(String actionType) {
		this.actionType = actionType;
	}

	public String getPublishDesc() {
		return publishDesc;
	}

	public void setPublishDesc(String publishDesc) {
		this.publishDesc = publishDesc;
	}

	public Timestamp getPublishDate() {
		return publishDate;
	}

	public void setPublishDate(Timestamp publishDate) {
		this.publishDate = publishDate;
	}

	public String getTaskId() {
		return taskId;
	}

	public void setTaskId(String taskId) {
		this.taskId = taskId;
	}
}
