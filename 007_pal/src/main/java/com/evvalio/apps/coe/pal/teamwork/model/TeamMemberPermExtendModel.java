/*
 * Plain bean for one row of APP_ACT_COE_TEAMMBR_PERM_EXT, filled and written field for field by
 * TeamMemberPermExtend. Each field matches the column of the same name.
 */
package com.evvalio.apps.coe.pal.teamwork.model;

import com.evvalio.bpms.commons.mvc.model.ModelBean;

/**
 * 小组成员权限的资源（APP_ACT_COE_TEAMMBR_PERM_EXT，BINDID为成员权限ID）
 */
public class TeamMemberPermExtendModel extends ModelBean {

	private String id;
	private String bindId;
	private String resourceId;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getBindId() {
		return bindId;
	}

	public void setBindId(String bindId) {
		this.bindId = bindId;
	}

	public String getResourceId() {
		return resourceId;
	}

	public void setResourceId(String resourceId) {
		this.resourceId = resourceId;
	}
}
