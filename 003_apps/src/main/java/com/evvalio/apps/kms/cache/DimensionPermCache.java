/*
 * Remembers permission answers for each dimension and user: a dimension id maps to a map from user
 * id to a boolean. Nothing is loaded up front, so put is the only way entries appear.
 * hasCacheByUID checks whether an answer is stored, and getPermByUID reads it.
 */
package com.evvalio.apps.kms.cache;

import com.evvalio.apps.resource.plugin.profile.CachePluginProfile;
import com.evvalio.bpms.commons.cache.Cache;
import com.evvalio.bpms.commons.cache.CacheManager;

import java.util.HashMap;

public class DimensionPermCache extends Cache<String, HashMap<String, Boolean>> {

	public DimensionPermCache(CachePluginProfile configuration) {
		super(configuration);
	}

	/**
	 * Empty, so the cache starts with no entries.
	 */
	@Override
	protected void load() {
	}

	/**
	 * 获取权限缓冲
	 */
	public static DimensionPermCache getCache() {
		return (DimensionPermCache) CacheManager.getCache(DimensionPermCache.class);
	}

	/**
	 * 加入缓冲
	 */
	public static void put(String dimensionId, String uid, boolean isPerm) {
		HashMap<String, Boolean> uidMap = getCache().get(dimensionId);

		if (uidMap != null) {
			if (!uidMap.containsKey(uid)) {
				uidMap.put(uid, isPerm);
				// The changed user map is stored again under the dimension id.
				getCache().put(dimensionId, uidMap);
			}
		} else {
			uidMap = new HashMap<>();
			uidMap.put(uid, isPerm);
			getCache().put(dimensionId, uidMap);
		}
	}

	/**
	 * 获取权限缓冲结果
	 */
	public static boolean getPermByUID(String dimensionId, String uid) {
		HashMap<String, Boolean> uidMap = getCache().get(dimensionId);
		if (uidMap == null) {
			return false;
		}
		Boolean perm = uidMap.get(uid);
		// Returns false for an unknown dimension, an unknown user or a stored false.
		return perm != null && perm;
	}
	
	public static boolean hasCacheByUID(String dimensionId, String uid) {
		HashMap<String, Boolean> uidMap = getCache().get(dimensionId);
		if (uidMap == null) {
			return false;
		}
		return uidMap.containsKey(uid);
	}

}
