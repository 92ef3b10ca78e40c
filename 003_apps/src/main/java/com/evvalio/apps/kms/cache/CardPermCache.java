/*
 * Remembers permission answers for each card and user: every card id maps to a map from user id to
 * a boolean. Nothing is preloaded, so entries exist only after put runs. hasCacheByUID tells a
 * stored answer apart from no answer, and getPermByUID reads the answer.
 */
package com.evvalio.apps.kms.cache;

import com.evvalio.apps.resource.plugin.profile.CachePluginProfile;
import com.evvalio.bpms.commons.cache.Cache;
import com.evvalio.bpms.commons.cache.CacheManager;

import java.util.HashMap;

public class CardPermCache extends Cache<String, HashMap<String, Boolean>> {

	public CardPermCache(CachePluginProfile configuration) {
		super(configuration);
	}

	/**
	 * Left empty, so the cache starts with no entries.
	 */
	@Override
	protected void load() {
	}

	/**
	 * 获取权限缓冲
	 */
	public static CardPermCache getCache() {
		return (CardPermCache) CacheManager.getCache(CardPermCache.class);
	}

	/**
	 * 加入缓冲
	 */
	public static void put(String cardId, String uid, boolean isPerm) {
		// The first answer stored for a card and user is kept. For example, put(c, u, true) then
		// put(c, u, false) still leaves getPermByUID(c, u) true.
		HashMap<String, Boolean> uidMap = getCache().get(cardId);

		if (uidMap != null) {
			if (!uidMap.containsKey(uid)) {
				uidMap.put(uid, isPerm);
				// The changed user map is put back under the card id.
				getCache().put(cardId, uidMap);
			}
		} else {
			uidMap = new HashMap<>();
			uidMap.put(uid, isPerm);
			getCache().put(cardId, uidMap);
		}
	}

	/**
	 * 获取权限缓冲结果
	 */
	public static boolean getPermByUID(String cardId, String uid) {
		HashMap<String, Boolean> uidMap = getCache().get(cardId);
		if (uidMap == null) {
			return false;
		}
		Boolean perm = uidMap.get(uid);
		// A missing card, a missing user and a stored false all return false. Use hasCacheByUID to
		// learn whether the answer still has to be worked out.
		return perm != null && perm;
	}
	
	public static boolean hasCacheByUID(String cardId, String uid) {
		HashMap<String, Boolean> uidMap = getCache().get(cardId);
		if (uidMap == null) {
			return false;
		}
		return uidMap.containsKey(uid);
	}

}
