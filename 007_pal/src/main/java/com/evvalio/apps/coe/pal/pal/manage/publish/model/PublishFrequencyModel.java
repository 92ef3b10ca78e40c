/*
 * Bean for one visit-count row, filled by PublishFrequencyDao's mapper and written by its insert
 * and update.
 */
package com.evvalio.apps.coe.pal.pal.manage.publish.model;

import com.evvalio.bpms.commons.mvc.model.ModelBean;

/**
 * 门户流程访问次数（APP_ACT_COE_PAL_PUBLISH_FREQ）
 */
public class PublishFrequencyModel extends ModelBean {

	private String id;
	private String wsId;
	private String plversionId;
	/**
	 * PublishFrequencyDao.update increments this field before writing it, so after that call the
	 * field holds the stored value.
	 */
	private int count;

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

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}
}
