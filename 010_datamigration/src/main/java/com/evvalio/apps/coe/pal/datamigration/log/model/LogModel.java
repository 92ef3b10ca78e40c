/*
 * Row bean for the data migration import log. It extends ModelBean and exposes each column through
 * a getter and setter pair, with no logic of its own. A run records its workspace, the imported
 * file's name and path, a log file path, the creating user's id and name, create, start and end
 * timestamps, a result status code and a main info text. Four ext columns hold extra values.
 */
package com.evvalio.apps.coe.pal.datamigration.log.model;

import com.evvalio.bpms.commons.mvc.model.ModelBean;

import java.sql.Timestamp;

/**
 * 数据迁移导入日志（APP_ACT_COE_PAL_DATAM_LOG 的一行）
 * resultStatus：0-导入中，1-成功，2-失败
 */
public class LogModel extends ModelBean {

	private String id;
	private String wsId;
	private String fileName;
	private String filePath;
	/**
	 * Path of the run's own log output, kept apart from filePath, which is the imported file.
	 */
	private String logPath;
	private String createUser;
	private String createUserName;
	/**
	 * Timestamps are nullable objects, so an unset start or end date stays null rather than
	 * holding a default time.
	 */
	private Timestamp createDate;
	private Timestamp startDate;
	private Timestamp endDate;
	/**
	 * A primitive int, so a new bean reads 0 (the in-progress code) until set. The setter accepts
	 * any int, not only 0 to 2.
	 */
	private int resultStatus;
	private String mainInfo;
	/**
	 * Spare string columns that this class gives no meaning.
	 */
	private String ext1;
	private String ext2;
	private String ext3;
	private String ext4;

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

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public String getLogPath() {
		return logPath;
	}

	public void setLogPath(String logPath) {
		this.logPath = logPath;
	}

	public String getCreateUser() {
		return createUser;
	}

	public void setCreateUser(String createUser) {
		this.createUser = createUser;
	}

	public String getCreateUserName() {
		return createUserName;
	}

	public void setCreateUserName(String createUserName) {
		this.createUserName = createUserName;
	}

	public Timestamp getCreateDate() {
		return createDate;
	}

	public void setCreateDate(Timestamp createDate) {
		this.createDate = createDate;
	}

	public Timestamp getStartDate() {
		return startDate;
	}

	public void setStartDate(Timestamp startDate) {
		this.startDate = startDate;
	}

	public Timestamp getEndDate() {
		return endDate;
	}

	public void setEndDate(Timestamp endDate) {
		this.endDate = endDate;
	}

	public int getResultStatus() {
		return resultStatus;
	}

	public void setResultStatus(int resultStatus) {
		this.resultStatus = resultStatus;
	}

	public String getMainInfo() {
		return mainInfo;
	}

	public void setMainInfo(String mainInfo) {
		this.mainInfo = mainInfo;
	}

	public String getExt1() {
		return ext1;
	}

	public void setExt1(String ext1) {
		this.ext1 = ext1;
	}

	public String getExt2() {
		return ext2;
	}

	public void setExt2(String ext2) {
		this.ext2 = ext2;
	}

	public String getExt3() {
		return ext3;
	}

	public void setExt3(String ext3) {
		this.ext3 = ext3;
	}

	public String getExt4() {
		return ext4;
	}

	public void setExt4(String ext4) {
		this.ext4 = ext4;
	}
}
