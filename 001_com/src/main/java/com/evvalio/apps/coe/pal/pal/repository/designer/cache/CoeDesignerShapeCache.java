/*
 * Cache from a string key to a fastjson JSONArray, reached through CacheManager; load adds
 * nothing, and putJsonArray writes into the instance getCache returns rather than into the object
 * it is called on.
 */
package com.evvalio.apps.coe.pal.pal.repository.designer.cache;

import com.evvalio.apps.resource.plugin.profile.CachePluginProfile;
import com.evvalio.bpms.commons.cache.Cache;
import com.evvalio.bpms.commons.cache.CacheManager;
import com.alibaba.fastjson.JSONArray;

/**
 * 
 * 拖拽新增图形的ID,元素名称和格式 通过BPMN文件,KEY流程定义版本 ,VALUE ：JSONArray 的形式存储.
 */
@SuppressWarnings("rawtypes")
public class CoeDesignerShapeCache extends Cache<String, JSONArray> {

	public CoeDesignerShapeCache(CachePluginProfile profile) {
		super(profile);
	}

	@Override
	public void load() {
	}

	public static CoeDesignerShapeCache getCache() {
		return (CoeDesignerShapeCache) CacheManager.getCache(CoeDesignerShapeCache.class);
	}

	public void putJsonArray(String fileId, JSONArray jsonArray) {
		getCache().put(fileId, jsonArray);
	}

}
