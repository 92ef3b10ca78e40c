/*
 * Sets the approval flag on the repository entries a publish request touches: ids come from the
 * three child tables bound to the process instance, and each is then updated in the database and
 * in the repository cache.
 */
package com.evvalio.apps.coe.pal.publisher.client.util;

import com.evvalio.apps.coe.pal.pal.repository.cache.PALRepositoryCache;
import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryModel;
import com.evvalio.bpms.bo.engine.BO;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.sdk.local.SDK;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * 发布申请涉及流程的审批状态：申请提交后为审批中，退回或终止后取消
 */
public class ProcessStatusAPIManager {

	/**
	 * The class holds no fields besides this instance, so callers share it freely.
	 */
	private static final ProcessStatusAPIManager INSTANCE = new ProcessStatusAPIManager();

	public static ProcessStatusAPIManager getInstance() {
		return INSTANCE;
	}

	/**
	 * 发布申请中发布、变更（新版本）、停用的流程
	 */
	public Set<String> getRepositoryIds(String processInstId) {
		// LinkedHashSet drops duplicates, e.g. an id listed both as changed and as stopped is
		// updated once, and keeps the publish, change, stop order.
		Set<String> ids = new LinkedHashSet<String>();
		add(ids, "BO_ACT_COE_PUBLISH_N", "PUBLISHFILEID", processInstId);
		add(ids, "BO_ACT_COE_PUBLISH_C", "CHANGEDFILEIDNEW", processInstId);
		add(ids, "BO_ACT_COE_PUBLISH_S", "STOPFILEID", processInstId);
		return ids;
	}

	private void add(Set<String> ids, String boName, String field, String processInstId) {
		for (BO bo : SDK.getBOAPI().query(boName).bindId(processInstId).list()) {
			String id = bo.getString(field);
			// Blank ids are skipped, so no UPDATE runs against an empty ID.
			if (!UtilString.isEmpty(id)) {
				ids.add(id);
			}
		}
	}

	/**
	 * 批量更新发布申请涉及流程的审批状态，返回更新的流程数
	 */
	public int batchUpdateApprovalStatus(String processInstId, boolean isApproval) {
		return updateApprovalStatus(getRepositoryIds(processInstId), isApproval);
	}

	public int updateApprovalStatus(Set<String> repositoryIds, boolean isApproval) {
		int r = 0;
		for (String id : repositoryIds) {
			// The row is written first and the cached model then set to match, so later cache
			// reads see the new flag; an id missing from the cache changes only in the database. r
			// sums affected rows, so an id with no row adds 0.
			r += DBSql.update("UPDATE APP_ACT_COE_PAL_REPOSITORY SET ISAPPROVAL=? WHERE ID=?", isApproval ? 1 : 0, id);
			PALRepositoryModel model = PALRepositoryCache.getCache().get(id);
			if (model != null) {
				model.setApproval(isApproval);
			}
		}
		return r;
	}
}
