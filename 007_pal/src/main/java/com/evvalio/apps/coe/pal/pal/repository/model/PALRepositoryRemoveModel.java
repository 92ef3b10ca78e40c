/*
 * Extends the full repository model with one removeId string. A removed entry therefore carries
 * every field of a live entry, and the inherited toJson also writes removeId when it is set.
 */
package com.evvalio.apps.coe.pal.pal.repository.model;

import com.evvalio.apps.coe.pal.pal.repository.model.impl.PALRepositoryModelImpl;

/**
 * 回收站中的流程(表APP_ACT_COE_PAL_REPO_R的一行):删除时的流程字段及所属删除记录ID
 */
public class PALRepositoryRemoveModel extends PALRepositoryModelImpl {
	private String removeId;

	public String getRemoveId() {
		return removeId;
	}

	public void setRemoveId(String removeId) {
		this.removeId = removeId;
	}
}
