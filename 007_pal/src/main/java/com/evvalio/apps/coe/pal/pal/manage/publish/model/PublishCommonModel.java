/*
 * Bean holding one common-process entry of a workspace: the workspace id, a process version id and
 * an int sort position.
 */
package com.evvalio.apps.coe.pal.pal.manage.publish.model;

import com.evvalio.bpms.commons.mvc.model.ModelBean;

/**
 * 门户常用流程（APP_ACT_COE_PAL_PUBLISH_COM）
 */
public class PublishCommonModel extends ModelBean {

	private String id;
	private String wsId;
	private String plversionId;
	/**
	 * Sort is a primitive int, so an unset position is 0 rather than null.
	 */
	private int sort;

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

	public String getPlversionId() {
		return plversionId;
	}

	public void setPlversionId(String plversionId) {
		this.plversionId = plversionId;
	}

	public int getSort() {
		return sort;
	}

	public void setSort(int sort) {
		this.sort = sort;
	}
}
