/*
 * Caches network-level app records keyed by id, filled from NetworkAppListDao by load and kept in
 * step with the database by write-through methods. putModel and removeById call the DAO first and
 * change the cache only when exactly one row was affected. Apart from getModel, every read
 * snapshots the whole cache into a list and filters it by network id, by app id, or by both.
 */
package com.evvalio.apps.network.cache;

import com.evvalio.apps.network.dao.NetworkAppListDao;
import com.evvalio.apps.network.model.NetworkAppListModel;
import com.evvalio.apps.resource.plugin.profile.CachePluginProfile;
import com.evvalio.bpms.commons.cache.Cache;
import com.evvalio.bpms.commons.cache.CacheManager;
import com.evvalio.bpms.util.ConsolePrinter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class NetworkAppListCache extends Cache<String, NetworkAppListModel> {

    public NetworkAppListCache(CachePluginProfile profile) {
        super(profile);
    }

    /**
     * 向缓存写入工作网络应用
     *
     * @param model 工作网络应用对象
     */
    public static void putModel(NetworkAppListModel model) {
        // An id that is not yet cached is inserted; a cached id is updated.
        NetworkAppListModel old = getModel(model.getId());
        int result = -1;
        if (old == null) {
            result = new NetworkAppListDao().insert(model);
        } else {
            result = new NetworkAppListDao().update(model);
        }
        // The cache is written only on a single affected row, so a failed insert or update leaves
        // the previous cached value, or no value, in place.
        if (result == 1) {
            getCache().put(model.getId(), model, true);
        }
    }

    /**
     * 从缓存取出指定工作网络应用
     *
     * @param id 工作网络应用ID
     * @return 工作网络应用
     */
    public static NetworkAppListModel getModel(String id) {

        return getCache().get(id);
    }

    /**
     * 从缓存中移除指定工作网络应用
     *
     * @param id 工作网络应用ID
     */
    public static void removeById(String id) {
        // A delete that affects no rows keeps the cached entry.
        int result = new NetworkAppListDao().delete(id);
        if (result == 1) {
            getCache().remove(id);
        }
    }

    /**
     * 读取缓存所有工作网络应用
     *
     * @return 工作网络应用列表
     */
    public static List<NetworkAppListModel> loadAllNetwork() {
        // Each call copies the full cache, and the overloads below filter that copy.
        Iterator<NetworkAppListModel> iter = getCache().iterator();
        return Cache.<NetworkAppListModel>iteratorToList(iter);
    }

    /**
     * 读取缓存应用列表
     *
     * @param networkId 工作网络ID
     * @return 工作网络应用列表
     */
    public static List<NetworkAppListModel> loadAllNetwork(String networkId) {
        List<NetworkAppListModel> lists = loadAllNetwork();
        List<NetworkAppListModel> networkAppList = new ArrayList<>();
        if (lists.size() > 0) {
            for (NetworkAppListModel model : lists) {
                // Every cached record needs a non-null network id, because equals is called on it.
                if (model.getNetworkId().equals(networkId)) {
                    networkAppList.add(model);
                }
            }
        }
        return networkAppList;
    }

    /**
     * 获取与指定应用ID相同的应用列表
     *
     * @param appId 应用ID
     * @return 工作网络应用列表
     */
    public static List<NetworkAppListModel> loadAllNetworkByApp(String appId) {
        List<NetworkAppListModel> lists = loadAllNetwork();
        List<NetworkAppListModel> networkAppList = new ArrayList<>();
        if (lists.size() > 0) {
            for (NetworkAppListModel model : lists) {
                // Records are compared on app id only, so the result can span several networks.
                if (model.getAppId().equals(appId)) {
                    networkAppList.add(model);
                }
            }
        }
        return networkAppList;
    }

    /**
     * 获取指定用应用ID和工作网络ID相同的应用列表
     *
     * @param appId     应用ID
     * @param networkId 工作网络ID
     * @return List<NetworkAppListModel> 应用列表
     */
    public static List<NetworkAppListModel> loadAllNetwork(String appId, String networkId) {
        List<NetworkAppListModel> lists = loadAllNetwork();
        List<NetworkAppListModel> networkAppList = new ArrayList<>();
        if (lists.size() > 0) {
            for (NetworkAppListModel model : lists) {
                // Both ids must match. For example, with records (app1, netA), (app1, netB) and
                // (app2, netA), the call with app1 and netA returns only the first.
                if (model.getAppId().equals(appId) && model.getNetworkId().equals(networkId)) {
                    networkAppList.add(model);
                }
            }
        }
        return networkAppList;
    }

    /**
     * 加载数据到缓存
     */
    @Override
    public void load() {
        // Every row returned by the DAO's cache query is put without the write-through path.
        List<NetworkAppListModel> list = new NetworkAppListDao().loadNetworkAppListOfCache();
        for (NetworkAppListModel model : list) {
            this.put(model.getId(), model, false);
        }
        ConsolePrinter.info("[同事圈]Cache加载工作网络应用 [" + list.size() + "个][成功]");
    }

    /**
     * 获取NetworkAppListCache缓存
     *
     * @return NetworkAppListCache对象
     */
    public static NetworkAppListCache getCache() {
        // The static helpers above all go through this lookup to reach the registered instance.
        return (NetworkAppListCache) CacheManager.getCache(NetworkAppListCache.class);
    }
}
