/*
 * Holds team-app access records in a shared cache keyed by record id, filled from
 * NetworkAppAccessDao by load. Writes go to the database first and reach the cache only when the
 * DAO reports exactly one affected row, so a failed insert, update or delete leaves the cached
 * data unchanged. Apart from getModel, every lookup copies the whole cache into a list and filters
 * it linearly by team, app or network. The network filters go through NetworkTeamCache to find
 * each record's team. The static methods reach the shared instance through getCache.
 */
package com.evvalio.apps.network.cache;

import com.evvalio.apps.network.dao.NetworkAppAccessDao;
import com.evvalio.apps.network.model.NetworkAppAccessModel;
import com.evvalio.apps.network.model.NetworkTeamModel;
import com.evvalio.apps.resource.plugin.profile.CachePluginProfile;
import com.evvalio.bpms.commons.cache.Cache;
import com.evvalio.bpms.commons.cache.CacheManager;
import com.evvalio.bpms.util.ConsolePrinter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class NetworkAppAccessCache extends Cache<String, NetworkAppAccessModel> {

    /**
     * The plugin profile is passed straight to the base Cache.
     */
    public NetworkAppAccessCache(CachePluginProfile profile) {
        super(profile);
    }

    /**
     * 向缓存写入NetworkAppAccessModel
     *
     * @param model 小组应用对象
     */
    public static void putModel(NetworkAppAccessModel model) {
        // Whether the id is already cached decides between inserting and updating the database
        // row.
        NetworkAppAccessModel old = getModel(model.getId());
        int result = -1;
        if (old == null) {
            result = new NetworkAppAccessDao().insert(model);
        } else {
            result = new NetworkAppAccessDao().update(model);
        }
        // Any result other than 1, including the initial -1, skips the cache write. This put
        // passes true as its third argument, whereas load passes false.
        if (result == 1) {
            getCache().put(model.getId(), model, true);
        }
    }

    /**
     * 从缓存取出指定NetworkAppAccessModel对象
     *
     * @param id 小组应用对象ID
     * @return 小组应用对象
     */
    public static NetworkAppAccessModel getModel(String id) {

        return getCache().get(id);
    }

    /**
     * 从缓存中移除指定NetworkAppAccessModel
     *
     * @param id 小组应用对象ID
     */
    public static void removeById(String id) {
        // The cached entry is removed only when the database delete affected exactly one row.
        int result = new NetworkAppAccessDao().delete(id);
        if (result == 1) {
            getCache().remove(id);
        }
    }

    /**
     * 读取缓存所有NetworkAppAccess对象小组应用对象
     *
     * @return 小组应用对象列表
     */
    public static List<NetworkAppAccessModel> loadAllNetworkAppAccess() {
        // The filter methods below scan the list built from this iterator, so each call copies
        // every cached record.
        Iterator<NetworkAppAccessModel> iter = getCache().iterator();
        return Cache.<NetworkAppAccessModel>iteratorToList(iter);
    }

    /**
     * 正对某个小组下的应用列表
     *
     * @param teamId 小组ID
     * @return 小组应用对象列表
     */
    public static List<NetworkAppAccessModel> loadAllNetworkAppAccessByTeam(String teamId) {
        List<NetworkAppAccessModel> lists = loadAllNetworkAppAccess();
        List<NetworkAppAccessModel> networkAppList = new ArrayList<>();
        if (lists.size() > 0) {
            for (NetworkAppAccessModel model : lists) {
                // Each cached record must carry a non-null team id, since equals is called on it.
                // A null teamId argument simply matches nothing.
                if (model.getTeamId().equals(teamId)) {
                    networkAppList.add(model);
                }
            }
        }
        return networkAppList;
    }

    /**
     * 获取指定应用的小组应用列表
     *
     * @param appId 应用ID
     * @return 小组应用对象列表
     */
    public static List<NetworkAppAccessModel> loadAllNetworkAppAccessByApp(String appId) {
        List<NetworkAppAccessModel> lists = loadAllNetworkAppAccess();
        List<NetworkAppAccessModel> networkAppList = new ArrayList<>();
        if (lists.size() > 0) {
            for (NetworkAppAccessModel model : lists) {
                // As above, every record needs a non-null app id for this comparison.
                if (model.getAppId().equals(appId)) {
                    networkAppList.add(model);
                }
            }
        }
        return networkAppList;
    }

    /**
     * 获取指定工作网络中指定应用的小组应用列表
     *
     * @param appId     应用ID
     * @param networkId 工作网络ID
     * @return 小组应用对象列表
     */
    public static List<NetworkAppAccessModel> loadAllNetworkAppAccessByApp(String appId, String networkId) {
        List<NetworkAppAccessModel> lists = loadAllNetworkAppAccess();
        List<NetworkAppAccessModel> networkAppList = new ArrayList<>();
        if (lists.size() > 0) {
            for (NetworkAppAccessModel model : lists) {
                // A record counts only if its team is still found in NetworkTeamCache and that
                // team's network id equals networkId. For example, a record for app X in team T1
                // of network N1 matches (X, N1). If T1 is not cached, the record is skipped.
                NetworkTeamModel teamModel = NetworkTeamCache.getModel(model.getTeamId());
                if (model.getAppId().equals(appId) && teamModel != null && teamModel.getNetworkId().equals(networkId)) {
                    networkAppList.add(model);
                }
            }
        }
        return networkAppList;
    }

    /**
     * 正对某个小组下指定应用的应用列表
     *
     * @param appId  应用ID
     * @param teamId 小组ID
     * @return 小组应用对象列表
     */
    public static List<NetworkAppAccessModel> loadAllNetworkAppAccessBy(String appId, String teamId) {
        List<NetworkAppAccessModel> lists = loadAllNetworkAppAccess();
        List<NetworkAppAccessModel> networkAppList = new ArrayList<>();
        if (lists.size() > 0) {
            for (NetworkAppAccessModel model : lists) {
                // Both the app id and the team id must match exactly.
                if (model.getAppId().equals(appId) && model.getTeamId().equals(teamId)) {
                    networkAppList.add(model);
                }
            }
        }
        return networkAppList;
    }

    /**
     * 获取指定工作网络中使用指定应用的小组ID列表
     *
     * @param appId     应用ID
     * @param networkId 工作网络ID
     * @return 小组ID列表
     */
    public static List<String> loadTeamIdsBy(String appId, String networkId) {
        List<NetworkAppAccessModel> lists = loadAllNetworkAppAccess();
        List<String> networkAppList = new ArrayList<>();
        if (lists.size() > 0) {
            for (NetworkAppAccessModel model : lists) {
                NetworkTeamModel teamModel = NetworkTeamCache.getModel(model.getTeamId());
                // Team ids are added once per matching record with no de-duplication, so two
                // access records for the same app and team give that team id twice.
                if (model.getAppId().equals(appId) && teamModel != null && teamModel.getNetworkId().equals(networkId)) {
                    networkAppList.add(model.getTeamId());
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
        // All records from the DAO's cache query are put under their own ids; the count logged
        // afterwards is the number of rows read.
        List<NetworkAppAccessModel> list = new NetworkAppAccessDao().loadNetworkAppAccessOfCache();
        for (NetworkAppAccessModel model : list) {
            this.put(model.getId(), model, false);
        }
        ConsolePrinter.info("[同事圈]Cache加载小组应用 [" + list.size() + "个][成功]");
    }

    /**
     * 获取NetworkAppAccessCache缓存
     *
     * @return NetworkAppAccessCache对象
     */
    public static NetworkAppAccessCache getCache() {
        // The cast relies on CacheManager having registered an instance of this class.
        return (NetworkAppAccessCache) CacheManager.getCache(NetworkAppAccessCache.class);
    }
}
