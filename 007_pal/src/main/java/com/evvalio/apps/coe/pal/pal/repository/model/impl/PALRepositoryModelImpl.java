/*
 * Concrete repository entry with one private field per interface accessor, plus a convertCount
 * that lives outside the interface. Setters store values as given with no checks, so the
 * consistency between fields is up to callers. toJson serializes the object through its public
 * getters. clone returns a copy typed as this class for callers that want to change an entry
 * without touching the original.
 */
package com.evvalio.apps.coe.pal.pal.repository.model.impl;

import com.alibaba.fastjson.JSON;
import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryModel;
import com.evvalio.bpms.commons.mvc.model.ModelBean;
import java.sql.Timestamp;

/**
 * PALRepositoryModel的实现,由PALRepository.record2Model填充
 */
public class PALRepositoryModelImpl extends ModelBean implements PALRepositoryModel, Cloneable {
	/**
	 * Null until set; this class neither generates nor checks the id.
	 */
	private String id;
	private String wsId;
	private String no;
	private String name;
	private String AWSProcessId;
	private String color;
	private String desc;
	private String diagramUrl;
	private int execType;
	/**
	 * Stored as an int and returned by isBottomLevel, so this flag-like value can hold numbers
	 * other than 0 and 1.
	 */
	private int bottomLevel;
	private int level;
	private String milestone;
	private int orderIndex;
	private String parentId;
	private String ownerDept;
	private String ownerUser;
	/**
	 * Starts as an empty string, so a fresh instance returns "" from getSystemName while other
	 * unset strings return null; setSystemName(null) can still make it null.
	 */
	private String systemName = "";
	private String methodCategory;
	private String methodId;
	/**
	 * Java default 0.0 until set; kept apart from versionId.
	 */
	private double version;
	private String versionId;
	private boolean use;
	private boolean systemFile;
	private String filePath;
	private String historyMaxVersion;
	private String input;
	private String output;
	private String plRid;
	private boolean publish;
	private boolean stop;
	private boolean approval;
	private String createUser;
	/**
	 * Timestamp fields are mutable objects, and their getters hand out the stored instance, so a
	 * caller changing one changes this entry.
	 */
	private Timestamp createDate;
	private String modifyUser;
	private Timestamp modifyDate;
	/**
	 * long, defaulting to 0.
	 */
	private long viewCount;
	/**
	 * A second parent id held next to parentId; the class does not relate the two.
	 */
	private String newParentId;
	private String dutyDept;
	private String dutyUser;
	/**
	 * Setting it only records the string; this class blocks none of its setters because of it.
	 */
	private String lockUser;
	private Timestamp publishDate;
	private Timestamp changeDate;
	private Timestamp stopDate;
	private String ext1;
	private String ext2;
	private String ext3;
	private String ext4;
	/**
	 * Boxed so it can hold null. getSecurityLevel returns that null as is, and unboxing it into an
	 * int throws NullPointerException.
	 */
	private Integer securityLevel;
	/**
	 * Not declared in PALRepositoryModel, so it is reachable only through this class or its
	 * subclasses.
	 */
	private int convertCount;
	/**
	 * Only getters exist for the two security strings, so this class never assigns them.
	 */
	private String plSecurityR;
	private String plSecurityW;
	private String ext5;
	private String ext6;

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

	public String getNo() {
		return no;
	}

	public void setNo(String no) {
		this.no = no;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAWSProcessId() {
		return AWSProcessId;
	}

	public void setAWSProcessId(String AWSProcessId) {
		this.AWSProcessId = AWSProcessId;
	}

	public String getColor() {
		return color;
	}

	public void setColor(String color) {
		this.color = color;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public String getDiagramUrl() {
		return diagramUrl;
	}

	public void setDiagramUrl(String diagramUrl) {
		this.diagramUrl = diagramUrl;
	}

	public int getExecType() {
		return execType;
	}

	public void setExecType(int execType) {
		this.execType = execType;
	}

	public int isBottomLevel() {
		return bottomLevel;
	}

	public void setBottomLevel(int bottomLevel) {
		this.bottomLevel = bottomLevel;
	}

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public String getMilestone() {
		return milestone;
	}

	public void setMilestone(String milestone) {
		this.milestone = milestone;
	}

	public int getOrderIndex() {
		return orderIndex;
	}

	public void setOrderIndex(int orderIndex) {
		this.orderIndex = orderIndex;
	}

	public String getParentId() {
		return parentId;
	}

	public void setParentId(String parentId) {
		this.parentId = parentId;
	}

	public String getOwnerDept() {
		return ownerDept;
	}

	public void setOwnerDept(String ownerDept) {
		this.ownerDept = ownerDept;
	}

	public String getOwnerUser() {
		return ownerUser;
	}

	public void setOwnerUser(String ownerUser) {
		this.ownerUser = ownerUser;
	}

	public String getSystemName() {
		return systemName;
	}

	public void setSystemName(String systemName) {
		this.systemName = systemName;
	}

	public String getMethodCategory() {
		return methodCategory;
	}

	public void setMethodCategory(String methodCategory) {
		this.methodCategory = methodCategory;
	}

	public String getMethodId() {
		return methodId;
	}

	public void setMethodId(String methodId) {
		this.methodId = methodId;
	}

	public double getVersion() {
		return version;
	}

	/**
	 * Accepts any double, including negatives or NaN; no rounding is applied.
	 */
	public void setVersion(double version) {
		this.version = version;
	}

	public String getVersionId() {
		return versionId;
	}

	public void setVersionId(String versionId) {
		this.versionId = versionId;
	}

	public boolean isUse() {
		return use;
	}

	public void setUse(boolean use) {
		this.use = use;
	}

	public boolean isSystemFile() {
		return systemFile;
	}

	public void setSystemFile(boolean systemFile) {
		this.systemFile = systemFile;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public String getHistoryMaxVersion() {
		return historyMaxVersion;
	}

	public void setHistoryMaxVersion(String historyMaxVersion) {
		this.historyMaxVersion = historyMaxVersion;
	}

	public String getInput() {
		return input;
	}

	public void setInput(String input) {
		this.input = input;
	}

	public String getOutput() {
		return output;
	}

	public void setOutput(String output) {
		this.output = output;
	}

	public String getPlRid() {
		return plRid;
	}

	public void setPlRid(String plRid) {
		this.plRid = plRid;
	}

	public boolean isPublish() {
		return publish;
	}

	public void setPublish(boolean publish) {
		this.publish = publish;
	}

	public boolean isStop() {
		return stop;
	}

	public void setStop(boolean stop) {
		this.stop = stop;
	}

	public boolean isApproval() {
		return approval;
	}

	public void setApproval(boolean approval) {
		this.approval = approval;
	}

	public String getCreateUser() {
		return createUser;
	}

	public void setCreateUser(String createUser) {
		this.createUser = createUser;
	}

	public Timestamp getCreateDate() {
		return createDate;
	}

	public void setCreateDate(Timestamp createDate) {
		this.createDate = createDate;
	}

	public String getModifyUser() {
		return modifyUser;
	}

	public void setModifyUser(String modifyUser) {
		this.modifyUser = modifyUser;
	}

	public Timestamp getModifyDate() {
		return modifyDate;
	}

	public void setModifyDate(Timestamp modifyDate) {
		this.modifyDate = modifyDate;
	}

	public long getViewCount() {
		return viewCount;
	}

	public void setViewCount(long viewCount) {
		this.viewCount = viewCount;
	}

	public String getNewParentId() {
		return newParentId;
	}

	public void setNewParentId(String newParentId) {
		this.newParentId = newParentId;
	}

	public String getDutyDept() {
		return dutyDept;
	}

	public void setDutyDept(String dutyDept) {
		this.dutyDept = dutyDept;
	}

	public String getDutyUser() {
		return dutyUser;
	}

	public void setDutyUser(String dutyUser) {
		this.dutyUser = dutyUser;
	}

	public String getLockUser() {
		return lockUser;
	}

	public void setLockUser(String lockUser) {
		this.lockUser = lockUser;
	}

	public Timestamp getPublishDate() {
		return publishDate;
	}

	public void setPublishDate(Timestamp publishDate) {
		this.publishDate = publishDate;
	}

	public Timestamp getChangeDate() {
		return changeDate;
	}

	public void setChangeDate(Timestamp changeDate) {
		this.changeDate = changeDate;
	}

	public Timestamp getStopDate() {
		return stopDate;
	}

	public void setStopDate(Timestamp stopDate) {
		this.stopDate = stopDate;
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

	public Integer getSecurityLevel() {
		return securityLevel;
	}

	/**
	 * Accepts null, which the getter then returns unchanged.
	 */
	public void setSecurityLevel(Integer securityLevel) {
		this.securityLevel = securityLevel;
	}

	public int getConvertCount() {
		return convertCount;
	}

	public void setConvertCount(int convertCount) {
		this.convertCount = convertCount;
	}

	public String getExt5() {
		return ext5;
	}

	public void setExt5(String ext5) {
		this.ext5 = ext5;
	}

	public String getExt6() {
		return ext6;
	}

	public void setExt6(String ext6) {
		this.ext6 = ext6;
	}

	public String getPlSecurityR() {
		return plSecurityR;
	}

	public String getPlSecurityW() {
		return plSecurityW;
	}

	/**
	 * Uses fastjson's JSON.toJSONString, which reads the public getters, so convertCount and the
	 * two read-only security values are included too. Under fastjson's default settings, null
	 * fields are left out.
	 */
	public String toJson() {
		return JSON.toJSONString(this);
	}

	@Override
	public PALRepositoryModelImpl clone() throws CloneNotSupportedException {
		// Casts super.clone to this class so that callers get the concrete type without a cast;
		// callers must still handle the checked CloneNotSupportedException.
		return (PALRepositoryModelImpl) super.clone();
	}
}
