/*
 * Caches read notification messages, up to the count given by
 * NotificationDataUtil.maxHistoryCount, keyed by id. It reuses the target, register and app id
 * indexes from ActiveNotificationMessageCache, so lookups here mirror that cache. At load it reads
 * that many READED_Y rows from the DAO and puts them back to front. Static helpers reach the
 * single instance through CacheManager.
 */
package com.evvalio.apps.notification.cache;

import com.evvalio.apps.notification.constant.NotificationConst;
import com.evvalio.apps.notification.dao.NotificationMessageDao;
import com.evvalio.apps.notification.model.NotificationMessageModel;
import com.evvalio.apps.notification.util.NotificationDataUtil;
import com.evvalio.apps.resource.plugin.profile.CachePluginProfile;
import com.evvalio.bpms.commons.cache.Cache;
import com.evvalio.bpms.commons.cache.CacheManager;

import java.util.Comparator;
import java.util.List;

/**
 * 已读通知消息缓存，最多保留maxHistoryMessage条，启动时从表中装入最近存档的已读消息
 */
public class HistoryNotificationMessageCache extends Cache<String, NotificationMessageModel> {

	/**
	 * Registers fresh instances of the active cache's index classes; the index types are shared,
	 * but the index contents are not.
	 */
	public HistoryNotificationMessageCache(CachePluginProfile profile) {
		super(profile);
		registeIndex(ActiveNotificationMessageCache.TargetIndex.class, new ActiveNotificationMessageCache.TargetIndex());
		registeIndex(ActiveNotificationMessageCache.RegisterIndex.class, new ActiveNotificationMessageCache.RegisterIndex());
		registeIndex(ActiveNotificationMessageCache.AppIdIndex.class, new ActiveNotificationMessageCache.AppIdIndex());
	}

	@Override
	protected void load() {
		// Loads at most maxHistoryCount read messages.
		List<NotificationMessageModel> list = new NotificationMessageDao().loadMessage(NotificationConst.READED_Y, NotificationDataUtil.maxHistoryCount());
		// 倒序装入，使最旧的先被挤出
		for (int i = list.size() - 1; i >= 0; i--) {
			put(list.get(i).getId(), list.get(i));
		}
	}

	private static HistoryNotificationMessageCache getCache() {
		return (HistoryNotificationMessageCache) CacheManager.getCache(HistoryNotificationMessageCache.class);
	}

	public static void putModel(NotificationMessageModel model) {
		// A message with an existing id replaces the cached one.
		getCache().put(model.getId(), model);
	}

	public static NotificationMessageModel getModel(String id) {
		return getCache().get(id);
	}

	public static void removeById(String id) {
		getCache().remove(id);
	}

	public static List<NotificationMessageModel> loadListOfTarget(String uid) {
		// Sorts by createTime, newest first; the next method sorts the same set by readTime
		// instead.
		return ActiveNotificationMessageCache.toList(getCache().getByIndex(ActiveNotificationMessageCache.TargetIndex.class, uid,
				ActiveNotificationMessageCache.NEWEST_FIRST));
	}

	/** 按阅读时间倒序 */
	public static List<NotificationMessageModel> loadListOfTargetByReadTime(String uid) {
		// Messages without a read time sort after all those that have one.
		return ActiveNotificationMessageCache.toList(getCache().getByIndex(ActiveNotificationMessageCache.TargetIndex.class, uid,
				Comparator.comparing(NotificationMessageModel::getReadTime, Comparator.nullsLast(Comparator.reverseOrder()))));
	}

	public static int getCountsOfRegister(String registerId) {
		return ActiveNotificationMessageCache.toList(getCache().getByIndex(ActiveNotificationMessageCache.RegisterIndex.class, registerId)).size();
	}

	public static List<NotificationMessageModel> loadListOfAppId(String appId) {
		return ActiveNotificationMessageCache.toList(getCache().getByIndex(ActiveNotificationMessageCache.AppIdIndex.class, appId,
				ActiveNotificationMessageCache.NEWEST_FIRST));
	}
}
