/*
 * Caches process definitions by version id. The cache is filled only through putModel, since load
 * just logs. isAc reports whether a version id currently has an entry, and loadProcessList copies
 * all cached definitions into a list.
 */
package com.evvalio.apps.workbench.cache;

import com.evvalio.apps.resource.plugin.profile.CachePluginProfile;
import com.evvalio.bpms.bpmn.engine.model.def.ProcessDefinition;
import com.evvalio.bpms.commons.cache.Cache;
import com.evvalio.bpms.commons.cache.CacheManager;
import com.evvalio.bpms.util.ConsolePrinter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 植入流程中心的管理员专用缓存
 *
 */
public class WorkbenchProcessCache extends Cache<String, ProcessDefinition> {
	public WorkbenchProcessCache(final CachePluginProfile configuration) {
		super(configuration);
	}

	@Override
	protected void load() {
		List<ProcessDefinition> list = new ArrayList<ProcessDefinition>();
		ConsolePrinter.info("[流程中心]流程Cache加载缓存 [成功]");
	}
	
	public static List<ProcessDefinition> loadProcessList() {
		Iterator<ProcessDefinition> iter = getCache().iterator();
		WorkbenchProcessCache.getCache();
		return WorkbenchProcessCache.iteratorToList(iter);
	}
	
	public static void putModel(String versionId,ProcessDefinition value) {
		// The timeout passed here is 1440 * 60 = 86400, the same for every entry.
		getCache().put(versionId, value, 1440 * 60L, false);
	}
	
	public static ProcessDefinition getModel(String versionId) {
		return getCache().get(versionId);
	}
	
	public static boolean isAc(String versionId) {
		// Returns true exactly when getModel finds a definition for this version id. A version
		// that was never put, or was removed, reads as false.
		ProcessDefinition model = getModel(versionId);
		if(model != null) {
			return true;
		}else {
			return false;
		}
	}
	
	public static WorkbenchProcessCache getCache() {
		return (WorkbenchProcessCache) CacheManager.getCache(WorkbenchProcessCache.class);
	}
}
