/*
 * Plain bean for one workspace backup row: id, workspace id, backup time, user, remark and an
 * integer state. toJson serializes it with fastjson.
 */
package com.evvalio.apps.coe.pal.pal.backup.model;

import com.alibaba.fastjson.JSON;
import com.evvalio.bpms.commons.mvc.model.ModelBean;
import java.sql.Timestamp;

/**
 * 资产库备份(表APP_ACT_COE_PAL_BACKUP的一行)
 */
public class CoEPALBackupModel extends ModelBean {
	private String id;
	private String wsId;
	private Timestamp backupTime;
	private String userId;
	private String remark;
	private int state;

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

	public Timestamp getBackupTime() {
		return backupTime;
	}

	public void setBackupTime(Timestamp backupTime) {
		this.backupTime = backupTime;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	/**
	 * Serializes through the getters; fastjson leaves out null values by default, so an unset
	 * remark is absent from the output.
	 */
	public String toJson() {
		return JSON.toJSONString(this);
	}
}
