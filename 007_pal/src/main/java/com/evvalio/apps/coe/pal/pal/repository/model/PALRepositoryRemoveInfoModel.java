/*
 * Mutable bean describing one delete action: who removed what, when, in which workspace, and of
 * which type, with plain accessors and no checks.
 */
package com.evvalio.apps.coe.pal.pal.repository.model;

import com.evvalio.bpms.commons.mvc.model.ModelBean;
import java.sql.Timestamp;

/**
 * 回收站中的一次删除记录(表APP_ACT_COE_PAL_REPO_R_INFO的一行)
 */
public class PALRepositoryRemoveInfoModel extends ModelBean {
	private String id;
	private String wsId;
	private String removeResource;
	private String removeUser;
	/**
	 * The getter returns the stored Timestamp itself, and Timestamp is mutable, so changing the
	 * returned object changes this record.
	 */
	private Timestamp removeTime;
	/**
	 * Plain int defaulting to 0; this class fixes no set of allowed values.
	 */
	private int removeType;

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

	public String getRemoveResource() {
		return removeResource;
	}

	public void setRemoveResource(String removeResource) {
		this.removeResource = removeResource;
	}

	public String getRemoveUser() {
		return removeUser;
	}

	public void setRemoveUser(String removeUser) {
		this.removeUser = removeUser;
	}

	public Timestamp getRemoveTime() {
		return removeTime;
	}

	public void setRemoveTime(Timestamp removeTime) {
		this.removeTime = removeTime;
	}

	public int getRemoveType() {
		return removeType;
	}

	public void setRemoveType(int removeType) {
		this.removeType = removeType;
	}

}
