/*
 * Contract for one folder or process entry, expressed only as accessors so that storage and
 * serialization stay in the implementing class. Most values come as getter/setter pairs.
 * getPlSecurityR and getPlSecurityW are read-only here, and toJson turns the whole entry into one
 * string. PALRepositoryModelImpl implements it with one field per accessor.
 */
package com.evvalio.apps.coe.pal.pal.repository.model;

import java.sql.Timestamp;

/**
 * 流程资产库中一个文件夹/流程(表APP_ACT_COE_PAL_REPOSITORY的一行)
 */
public interface PALRepositoryModel {
	String getId();
	void setId(String id);

	String getWsId();
	void setWsId(String wsId);

	String getNo();
	void setNo(String no);

	String getName();
	void setName(String name);

	String getAWSProcessId();
	void setAWSProcessId(String AWSProcessId);

	String getColor();
	void setColor(String color);

	String getDesc();
	void setDesc(String desc);

	String getDiagramUrl();
	void setDiagramUrl(String diagramUrl);

	int getExecType();
	void setExecType(int execType);

	/**
	 * Despite the is-prefix this returns an int, not a boolean, so callers compare the number
	 * rather than test it as a flag.
	 */
	int isBottomLevel();
	void setBottomLevel(int bottomLevel);

	int getLevel();
	void setLevel(int level);

	String getMilestone();
	void setMilestone(String milestone);

	int getOrderIndex();
	void setOrderIndex(int orderIndex);

	String getParentId();
	void setParentId(String parentId);

	String getOwnerDept();
	void setOwnerDept(String ownerDept);

	String getOwnerUser();
	void setOwnerUser(String ownerUser);

	String getSystemName();
	void setSystemName(String systemName);

	String getMethodCategory();
	void setMethodCategory(String methodCategory);

	String getMethodId();
	void setMethodId(String methodId);

	/**
	 * The version is a double, kept apart from the string returned by getVersionId; neither
	 * accessor derives one from the other.
	 */
	double getVersion();
	void setVersion(double version);

	String getVersionId();
	void setVersionId(String versionId);

	boolean isUse();
	void setUse(boolean use);

	boolean isSystemFile();
	void setSystemFile(boolean systemFile);

	String getFilePath();
	void setFilePath(String filePath);

	String getHistoryMaxVersion();
	void setHistoryMaxVersion(String historyMaxVersion);

	String getInput();
	void setInput(String input);

	String getOutput();
	void setOutput(String output);

	String getPlRid();
	void setPlRid(String plRid);

	boolean isPublish();
	void setPublish(boolean publish);

	boolean isStop();
	void setStop(boolean stop);

	boolean isApproval();
	void setApproval(boolean approval);

	String getCreateUser();
	void setCreateUser(String createUser);

	Timestamp getCreateDate();
	void setCreateDate(Timestamp createDate);

	String getModifyUser();
	void setModifyUser(String modifyUser);

	Timestamp getModifyDate();
	void setModifyDate(Timestamp modifyDate);

	long getViewCount();
	void setViewCount(long viewCount);

	String getNewParentId();
	void setNewParentId(String newParentId);

	String getDutyDept();
	void setDutyDept(String dutyDept);

	String getDutyUser();
	void setDutyUser(String dutyUser);

	String getLockUser();
	void setLockUser(String lockUser);

	Timestamp getPublishDate();
	void setPublishDate(Timestamp publishDate);

	Timestamp getChangeDate();
	void setChangeDate(Timestamp changeDate);

	Timestamp getStopDate();
	void setStopDate(Timestamp stopDate);

	String getExt1();
	void setExt1(String ext1);

	String getExt2();
	void setExt2(String ext2);

	String getExt3();
	void setExt3(String ext3);

	String getExt4();
	void setExt4(String ext4);

	/**
	 * Boxed Integer, so unlike the int accessors it can return null; unboxing that into an int
	 * throws NullPointerException.
	 */
	Integer getSecurityLevel();
	void setSecurityLevel(Integer securityLevel);

	String getExt5();
	void setExt5(String ext5);

	String getExt6();
	void setExt6(String ext6);

	/**
	 * Only getters are declared for the two security values, so this contract gives callers no way
	 * to change them.
	 */
	String getPlSecurityR();

	String getPlSecurityW();

	/** 模型的属性(JSON字符串) */
	String toJson();
}
