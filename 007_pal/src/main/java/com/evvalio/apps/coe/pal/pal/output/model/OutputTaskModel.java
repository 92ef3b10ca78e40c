/*
 * Mutable row bean for one report task, shared by OutputTask for persistence and by
 * OutputAPIManager for running, cloning and rerunning tasks. Each of its twelve fields maps to the
 * same-named table column.
 */
package com.evvalio.apps.coe.pal.pal.output.model;

import java.sql.Timestamp;
import com.evvalio.bpms.commons.mvc.model.ModelBean;

/**
 * 报告生成任务（APP_ACT_COE_PAL_OUTPUT_TASK）；taskState 0准备、1执行、2成功、其他失败，isDisplay为0时不在报告列表中显示
 */
public class OutputTaskModel extends ModelBean {

	private String id;
	private String wsId;
	private String teamId;
	private String userId;
	/**
	 * Holds the generator profile ID in the appId/title form used by OutputAppManager.
	 */
	private String profileId;
	private String taskName;
	private String lang;
	/**
	 * OutputAPIManager writes 0 for new copies, 1 while running, 2 on success and 3 on error.
	 */
	private int taskState;
	private Timestamp createTime;
	/**
	 * Both run times are reset when an execution starts; endTime stays null while the task runs.
	 */
	private Timestamp beginTime;
	private Timestamp endTime;
	/**
	 * Defaults to 1 so a newly built task shows in listings; reruns set 0 to hide their copy.
	 */
	private int isDisplay = 1;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getWsId() {
		return wsId;
	}

	public void setWsId(String wsId) {
		this.wsId = wsId;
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

	public String getProfileId() {
		return profileId;
	}

	public void setProfileId(String profileId) {
		this.profileId = profileId;
	}

	public String getTaskName() {
		return taskName;
	}

	public void setTaskName(String taskName) {
		this.taskName = taskName;
	}

	public String getLang() {
		return lang;
	}

	public void setLang(String lang) {
		this.lang = lang;
	}

	public int getTaskState() {
		return taskState;
	}

	public void setTaskState(int taskState) {
		this.taskState = taskState;
	}

	public Timestamp getCreateTime() {
		return createTime;
	}

	public void setCreateTime(Timestamp createTime) {
		this.createTime = createTime;
	}

	public Timestamp getBeginTime() {
		return beginTime;
	}

	public void setBeginTime(Timestamp beginTime) {
		this.beginTime = beginTime;
	}

	public Timestamp getEndTime() {
		return endTime;
	}

	public void setEndTime(Timestamp endTime) {
		this.endTime = endTime;
	}

	public int getIsDisplay() {
		return isDisplay;
	}

	public void setIsDisplay(int isDisplay) {
		this.isDisplay = isDisplay;
	}
}
