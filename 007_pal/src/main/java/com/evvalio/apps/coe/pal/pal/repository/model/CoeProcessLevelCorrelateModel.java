/*
 * Mutable bean mirroring one correlation row. Most fields come as getter/setter pairs with no
 * checks. controlMode, sourceAwsId and createDate have getters only, and this class never assigns
 * them, so a new instance reads 0, null and null for them.
 */
package com.evvalio.apps.coe.pal.pal.repository.model;

import java.sql.Timestamp;
import com.evvalio.bpms.commons.mvc.model.ModelBean;

/**
 * 流程与平台流程的对应关系(表APP_ACT_COE_PAL_CORRELATE的一行)
 */
public class CoeProcessLevelCorrelateModel extends ModelBean {
	private String wsId;
	private String plId;
	private String plVersionId;
	private String plAwsVersionid;
	private String plAwsId;
	/**
	 * Plain int; the class defines no allowed values, so any number passes through.
	 */
	private int correlateType;
	/**
	 * A flag separate from correlateType, false until set.
	 */
	private boolean correlate;
	/**
	 * The four ext fields are free string slots whose meaning this class does not fix.
	 */
	private String ext1;
	private String ext2;
	private String ext3;
	private String ext4;
	private int controlMode;
	private String sourceAwsId;
	private Timestamp createDate;

	public String getWsId() {
		return wsId;
	}

	public void setWsId(String wsId) {
		this.wsId = wsId;
	}

	public String getPlId() {
		return plId;
	}

	public void setPlId(String plId) {
		this.plId = plId;
	}

	public String getPlVersionId() {
		return plVersionId;
	}

	public void setPlVersionId(String plVersionId) {
		this.plVersionId = plVersionId;
	}

	public String getPlAwsVersionid() {
		return plAwsVersionid;
	}

	public void setPlAwsVersionid(String plAwsVersionid) {
		this.plAwsVersionid = plAwsVersionid;
	}

	public String getPlAwsId() {
		return plAwsId;
	}

	public void setPlAwsId(String plAwsId) {
		this.plAwsId = plAwsId;
	}

	public int getCorrelateType() {
		return correlateType;
	}

	public void setCorrelateType(int correlateType) {
		this.correlateType = correlateType;
	}

	public boolean isCorrelate() {
		return correlate;
	}

	public void setCorrelate(boolean correlate) {
		this.correlate = correlate;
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

	public int getControlMode() {
		return controlMode;
	}

	public String getSourceAwsId() {
		return sourceAwsId;
	}

	public Timestamp getCreateDate() {
		return createDate;
	}
}
