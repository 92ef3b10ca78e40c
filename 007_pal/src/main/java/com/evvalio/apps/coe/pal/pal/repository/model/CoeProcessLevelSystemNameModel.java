/*
 * Mutable bean for one system-name row: an id, a display name and a default flag, with no checks
 * on any of them.
 */
package com.evvalio.apps.coe.pal.pal.repository.model;

import com.evvalio.bpms.commons.mvc.model.ModelBean;

/**
 * 流程所属系统名称(表APP_ACT_COE_PAL_SYSTEMNAME的一行)
 */
public class CoeProcessLevelSystemNameModel extends ModelBean {
	private String UUId;
	private String name;
	/**
	 * The accessors isDefault and setDefault make the bean property name "default", not
	 * "isDefault", for tools that find properties by accessor names.
	 */
	private boolean isDefault;

	public String getUUId() {
		return UUId;
	}

	public void setUUId(String UUId) {
		this.UUId = UUId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isDefault() {
		return isDefault;
	}

	public void setDefault(boolean isDefault) {
		this.isDefault = isDefault;
	}

}
