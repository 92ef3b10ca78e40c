/*
 * Caches the per-team app toolbar entries keyed by id, filled from NetworkAppToolBarDao by load
 * and written through the DAO by putModel and removeById. The cache changes only when the DAO
 * reports exactly one affected row. Apart from getModel by id, every lookup snapshots all entries
 * and filters them by team, creator, show state or app. App ids are compared after trimming both
 * sides, while team ids and the other fields are compared exactly.
 */
package com.evvalio.apps.network.cache;

import com.evvalio.apps.network.dao.NetworkAppToolBarDao;
import com.evvalio.apps.network.model.NetworkAppToolBarModel;
import com.evvalio.apps.resource.plugin.profile.CachePluginProfile;
import com.evvalio.bpms.commons.cache.Cache;
import com.evvalio.bpms.commons.cache.CacheManager;
import com.evvalio.bpms.util.ConsolePrinter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class NetworkAppToolBarCache extends Cache<String, NetworkAppToolBarModel> {

    public NetworkAppToolBarCache(CachePluginProfile profile) {
        super(profile);
    }

    /**
     * 向缓存写入NetworkAppToolBar
     *
     * @param model 小组应用工具栏对象
     */
    public static void putModel(NetworkAppToolBarModel model) {
        // The cache lookup chooses between a database insert and an update.
        NetworkAppToolBarModel old = getModel(model.getId());
        int result = -1;
        if (old == null) {
            result = new NetworkAppToolBarDao().insert(model);
        } else {
            result = new NetworkAppToolBarDao().update(model);
        }
        // Only a single affected row updates the cache. The true flag here contrasts with the
        // false used in load.
        if (result == 1) {
            getCache().put(model.getId(), model, true);
        }
    }

    /**
     * 从缓存取出指定NetworkAppToolBar对象
     *
     * @param id 小组应用工具栏对象ID
     * @return 小组应用工具栏对象
     */
    public static NetworkAppToolBarModel getModel(String id) {
        return getCache().get(id);
    }

    /**
     * 获取指定小组及应用的工具栏对象
     *
     * @param teamId 小组ID
     * @param appId  应用ID
     * @return 小组及应用工具栏
     */
    public static NetworkAppToolBarModel getModel(String teamId, String appId) {
        // The first match in iteration order is returned, or null when nothing matches. Because
        // trim is called on both app ids, appId must be non-null. For example, a stored " app1 "
        // matches the argument "app1".
        List<NetworkAppToolBarModel> lists = loadAllNetworkAppToolBar();
        if (lists.size() > 0) {
            for (NetworkAppToolBarModel model : lists) {
                if (model.getTeamId().equals(teamId) && model.getAppId().trim().equals(appId.trim())) {
                    return model;
                }
            }
        }

        return null;
    }

    /**
     * 从缓存中移除指定NetworkAppToolBar
     *
     * @param id 小组应用工具栏对象ID
     */
    public static void removeById(String id) {
        // The cached entry is dropped only when exactly one database row was deleted.
        int result = new NetworkAppToolBarDao().delete(id);
        if (result == 1) {
            getCache().remove(id);
        }
    }

    /**
     * 读取缓存所有小组应用工具栏
     *
     * @return 小组应用工具栏列表
     */
    public static List<NetworkAppToolBarModel> loadAllNetworkAppToolBar() {
        // This builds the snapshot list that each filtering overload scans.
        Iterator<NetworkAppToolBarModel> iter = getCache().iterator();
        return Cache.<NetworkAppToolBarModel>iteratorToList(iter);
    }

    /**
     * 读取某个小组下创建者创建的应用
     *
     * @param teamId 小组ID
     * @param userId 用户ID
     * @return 小组应用工具栏列表
     */
    public static List<NetworkAppToolBarModel> loadAllNetworkAppToolBar(String teamId, String userId) {
        List<NetworkAppToolBarModel> toolBarList = new ArrayList<>();
        List<NetworkAppToolBarModel> lists = loadAllNetworkAppToolBar();

        if (lists.size() > 0) {
            for (NetworkAppToolBarModel model : lists) {
                // An entry must belong to the team and have been created by the given user. Both
                // fields must be non-null on every cached entry.
                if (model.getTeamId().equals(teamId) && model.getCreateUserId().equals(userId)) {
                    toolBarList.add(model);
                }
            }
        }

        return toolBarList;
    }

    /**
     * 读取某个小组下显示或隐藏状态的应用
     *
     * @param teamId 小组ID
     * @param userId 用户ID
     * @param type   应用显示状态
     * @return 小组应用工具栏列表
     */
    public static List<NetworkAppToolBarModel> loadAllNetworkAppToolBar(String teamId, String userId, String type) {
        List<NetworkAppToolBarModel> toolBarList = new ArrayList<>();
        List<NetworkAppToolBarModel> lists = loadAllNetworkAppToolBar();

        if (lists.size() > 0) {
            for (NetworkAppToolBarModel model : lists) {
                // The isShow value must equal type exactly as a string. For example, a type of "1"
                // does not match a stored " 1".
                if (model.getTeamId().equals(teamId) && model.getIsShow().equals(type)) {
                    toolBarList.add(model);
                }
            }
        }

        return toolBarList;
    }

    /**
     * 读取指定小组下的应用
     *
     * @param teamId 小组ID
     * @return 小组应用工具栏列表
     */
    public static List<NetworkAppToolBarModel> loadAllNetworkAppToolBarBy(String teamId) {
        List<NetworkAppToolBarModel> toolBarList = new ArrayList<>();
        List<NetworkAppToolBarModel> lists = loadAllNetworkAppToolBar();

        if (lists.size() > 0) {
            for (NetworkAppToolBarModel model : lists) {
                // Every entry of the team is returned, whatever its creator or show state.
                if (model.getTeamId().equals(teamId)) {
                    toolBarList.add(model);
                }
            }
        }

        return toolBarList;
    }

    /**
     * 读取所有小组中指定应用的工具栏
     *
     * @param appId 应用ID
     * @return NetworkAppToolBarModel 小组应用工具栏列表
     */
    public static List<NetworkAppToolBarModel> loadAllNetworkAppToolBar(String appId) {
        List<NetworkAppToolBarModel> toolBarList = new ArrayList<>();
        List<NetworkAppToolBarModel> lists = loadAllNetworkAppToolBar();

        if (lists.size() > 0) {
            for (NetworkAppToolBarModel model : lists) {
                // Matching ignores leading and trailing spaces on both app ids, so a null appId
                // argument throws before any entry is examined.
                if (model.getAppId().trim().equals(appId.trim())) {
                    toolBarList.add(model);
                }
            }
        }

        return toolBarList;
    }

    /**
     * 加载数据到缓存
     */
    @Override
    public void load() {
        // Every row from the DAO's cache query is stored under its id, and the number read is
        // logged.
        List<NetworkAppToolBarModel> list = new NetworkAppToolBarDao().loadNetworkAppToolBarOfCache();
        for (NetworkAppToolBarModel model : list) {
            this.put(model.getId(), model, false);
        }
        ConsolePrinter.info("[同事圈]Cache加载小组应用工具栏 [" + list.size() + "个][成功]");
    }

    /**
     * 获取NetworkAppToolBarCache缓存
     *
     * @return NetworkAppToolBarCache缓存
     */
    public static NetworkAppToolBarCache getCache() {
        // The cast assumes CacheManager holds an instance of this class for the key.
        return (NetworkAppToolBarCache) CacheManager.getCache(NetworkAppToolBarCache.class);
    }
}
