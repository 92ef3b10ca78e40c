/*
 * Plain bean for one attachment record: the ids of the owning repository file and shape, the
 * attachment type, file name, creator and time, download flag and security level. Every field has
 * a getter and setter pair that does no checking, and UpfileWeb fills these beans from request
 * parameters and serialises them for pages.
 */
package com.evvalio.apps.coe.pal.pal.repository.upfile.model;

import com.evvalio.bpms.commons.mvc.model.ModelBean;
import java.sql.Timestamp;

/**
 * 流程或形状的附件(表APP_ACT_COE_PAL_UPFILE的一行)
 */
public class UpfileModel extends ModelBean {
	private String uuid;
	private String pl_uuid;
	/**
	 * UpfileWeb.addUpFile stores an empty string here when the type is "f", so process-level
	 * attachments carry no shape id.
	 */
	private String shape_uuid;
	private String attrId;
	private String type;
	private String fileName;
	private Timestamp createTime;
	private String createUser;
	/**
	 * Primitive, so it reads 0 until set; addUpFile stores 1 when the request gives no value.
	 */
	private int download;
	/**
	 * Boxed so it can be null; UpfileWeb treats both null and -1 as unmarked, and addUpFile writes
	 * -1 when the level is blank.
	 */
	private Integer securityLevel;
	private String downloadUrl;

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public String getPl_uuid() {
		return pl_uuid;
	}

	public void setPl_uuid(String pl_uuid) {
		this.pl_uuid = pl_uuid;
	}

	public String getShape_uuid() {
		return shape_uuid;
	}

	public void setShape_uuid(String shape_uuid) {
		this.shape_uuid = shape_uuid;
	}

	public String getAttrId() {
		return attrId;
	}

	public void setAttrId(String attrId) {
		this.attrId = attrId;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public Timestamp getCreateTime() {
		return createTime;
	}

	public void setCreateTime(Timestamp createTime) {
		this.createTime = createTime;
	}

	public String getCreateUser() {
		return createUser;
	}

	public void setCreateUser(String createUser) {
		this.createUser = createUser;
	}

	public int getDownload() {
		return download;
	}

	public void setDownload(int download) {
		this.download = download;
	}

	public Integer getSecurityLevel() {
		return securityLevel;
	}

	public void setSecurityLevel(Integer securityLevel) {
		this.securityLevel = securityLevel;
	}

	public String getDownloadUrl() {
		return downloadUrl;
	}

	public void setDownloadUrl(String downloadUrl) {
		this.downloadUrl = downloadUrl;
	}

}
