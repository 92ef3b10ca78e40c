/*
 * Holds per-user ordering settings as JSON strings keyed by user id. load only logs, so entries
 * exist only after callers use putModel. The two readers parse the stored JSON and return its
 * "common" or "all" field.
 */
package com.evvalio.apps.workbench.cache;

import com.evvalio.apps.resource.plugin.profile.CachePluginProfile;
import com.evvalio.bpms.commons.cache.Cache;
import com.evvalio.bpms.commons.cache.CacheManager;
import com.evvalio.bpms.util.ConsolePrinter;
import com.evvalio.bpms.util.UtilString;
import com.alibaba.fastjson.JSONObject;

public class UserProfileCache extends Cache<String, String> {
	public UserProfileCache(final CachePluginProfile configuration) {
		super(configuration);
	}

	@Override
	protected void load() {
		ConsolePrinter.info("[流程中心]流程Cache加载缓存 [成功]");
	}
	
	/**
	 * 通过用户id获取该用户常用流程的顺序存储字段
	 * @param userId
	 * @return
	 */
	public static String getCommonProcessByUser(String userId) {
		// Example: a stored value {"common":"a,b","all":"x"} returns "a,b". An empty or missing
		// value, or JSON without a "common" field, returns null. A value that is not JSON makes
		// parseObject throw.
		String result = getModel(userId);
		if(!UtilString.isEmpty(result)) {
			JSONObject commonJson = JSONObject.parseObject(result);
			return commonJson.getString("common");
		} 
		return null;
	}
	
	/**
	 * 通过用户id获取该用户"所有流程"的顺序存储字段
	 * @param userId
	 * @return
	 */
	public static String getAllProcessByUser(String userId) {
		String result = getModel(userId);
		if(!UtilString.isEmpty(result)) {
			// Reads the "all" field from the same stored JSON that getCommonProcessByUser reads
			// "common" from.
			JSONObject json = JSONObject.parseObject(result);
			return json.getString("all");
		} 
		return null;
	}
	
	public static void putModel(String key,String value) {
		getCache().put(key, value, true);
	}
	
	/**
	 * Same as the two-argument putModel, but it also passes a timeout through to the cache for
	 * this entry.
	 */
	public static void putModel(String key,String value,long timeout) {
		getCache().put(key, value, timeout, true);
	}
	
	public static String getModel(String id) {
		return getCache().get(id);
	}
	
	public static UserProfileCache getCache() {
		return (UserProfileCache) CacheManager.getCache(UserProfileCache.class);
	}
	
	public static void removeById(String id) {
		getCache().remove(id);
	}
}
