/*
 * Caches unread notification messages keyed by message id, with secondary indexes by target user,
 * register id and app id. At load it fills itself from the DAO with messages flagged READED_N. The
 * static helpers fetch the single instance from CacheManager, then read or write it through these
 * indexes. HistoryNotificationMessageCache reuses the comparator, list helper and index classes
 * declared here.
 */
package com.evvalio.apps.notification.cache;

import com.evvalio.apps.notification.constant.NotificationConst;
import com.evvalio.apps.notification.dao.NotificationMessageDao;
import com.evvalio.apps.notification.model.NotificationMessageModel;
import com.evvalio.apps.resource.plugin.profile.CachePluginProfile;
import com.evvalio.bpms.commons.cache.Cache;
import com.evvalio.bpms.commons.cache.CacheManager;
import com.evvalio.bpms.commons.cache.ListValueIndex;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * 未读通知消息缓存，启动时从表中装入存档的未读消息；未存档的消息只在本缓存中
 */
public class ActiveNotificationMessageCache extends Cache<String, NotificationMessageModel> {

	/** 按创建时间倒序，最新的在前 */
	static final Comparator<NotificationMessageModel> NEWEST_FIRST = Comparator.comparing(NotificationMessageModel::getCreateTime,
			Comparator.nullsLast(Comparator.reverseOrder()));

	/**
	 * Registers all three indexes when the cache is built, so every put is reachable through
	 * getByIndex under each key.
	 */
	public ActiveNotificationMessageCache(CachePluginProfile profile) {
		super(profile);
		registeIndex(TargetIndex.class, new TargetIndex());
		registeIndex(RegisterIndex.class, new RegisterIndex());
		registeIndex(AppIdIndex.class, new AppIdIndex());
	}

	@Override
	protected void load() {
		// Each loaded row is put by id, so a repeated id keeps the later row.
		for (NotificationMessageModel model : new NotificationMessageDao().loadMessage(NotificationConst.READED_N)) {
			put(model.getId(), model);
		}
	}

	private static ActiveNotificationMessageCache getCache() {
		return (ActiveNotificationMessageCache) CacheManager.getCache(ActiveNotificationMessageCache.class);
	}

	public static void putModel(NotificationMessageModel model, boolean toMobile) {
		// Stores by id, replacing any cached message that has the same id.
		getCache().put(model.getId(), model);
	}

	public static NotificationMessageModel getModel(String id) {
		return getCache().get(id);
	}

	public static void removeById(String id) {
		getCache().remove(id);
	}

	public static List<NotificationMessageModel> loadListOfTarget(String uid) {
		return toList(getCache().getByIndex(TargetIndex.class, uid, NEWEST_FIRST));
	}

	public static int getCountsOfTarget(String uid) {
		// Builds the whole sorted list just to count it.
		return loadListOfTarget(uid).size();
	}

	public static int getCountsOfRegister(String registerId) {
		// Uses no comparator, since only the size matters.
		return toList(getCache().getByIndex(RegisterIndex.class, registerId)).size();
	}

	public static List<NotificationMessageModel> loadListOfAppId(String appId) {
		return toList(getCache().getByIndex(AppIdIndex.class, appId, NEWEST_FIRST));
	}

	/**
	 * Filters the target's newest-first list by register id, so the order is kept. registerId must
	 * not be null, because equals is called on it.
	 */
	public static List<NotificationMessageModel> loadListOfRegisterTarget(String registerId, String uid) {
		List<NotificationMessageModel> list = new ArrayList<NotificationMessageModel>();
		for (NotificationMessageModel model : loadListOfTarget(uid)) {
			if (registerId.equals(model.getRegisterId())) {
				list.add(model);
			}
		}
		return list;
	}

	/**
	 * Drains the iterator into a new list that callers may change freely.
	 */
	static List<NotificationMessageModel> toList(Iterator<NotificationMessageModel> it) {
		List<NotificationMessageModel> list = new ArrayList<NotificationMessageModel>();
		it.forEachRemaining(list::add);
		return list;
	}

	/**
	 * Index key is the message's target user id; the other two classes key by register id and app
	 * id the same way.
	 */
	static class TargetIndex extends ListValueIndex<String, NotificationMessageModel> {
		@Override
		public String key(NotificationMessageModel model) {
			return model.getTargetId();
		}
	}

	static class RegisterIndex extends ListValueIndex<String, NotificationMessageModel> {
		@Override
		public String key(NotificationMessageModel model) {
			return model.getRegisterId();
		}
	}

	static class AppIdIndex extends ListValueIndex<String, NotificationMessageModel> {
		@Override
		public String key(NotificationMessageModel model) {
			return model.getAppId();
		}
	}
}
