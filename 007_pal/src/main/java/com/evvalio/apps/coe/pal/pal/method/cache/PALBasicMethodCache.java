/*
 * Caches basic method models by each model's id and registers three indexes at construction:
 * method id plus workspace id, workspace id alone, and bare method id. Each static helper first
 * gets the registered instance through getCache, then puts, reads or removes entries by id or
 * through one of those indexes. Lookups that join two ids build the same "methodId-wsId" string
 * that the first index derives from each model, so the two formats must stay the same. load adds
 * nothing, so the cache fills only through putModel.
 */
package com.evvalio.apps.coe.pal.pal.method.cache;

import com.evvalio.apps.coe.pal.pal.method.cache.index.PALBasicMethodCacheIndex1;
import com.evvalio.apps.coe.pal.pal.method.cache.index.PALBasicMethodCacheIndex2;
import com.evvalio.apps.coe.pal.pal.method.cache.index.PALBasicMethodCacheIndex3;
import com.evvalio.apps.coe.pal.pal.method.model.PALBasicMethodModel;
import com.evvalio.apps.resource.plugin.profile.CachePluginProfile;
import com.evvalio.bpms.commons.cache.Cache;
import com.evvalio.bpms.commons.cache.CacheManager;

import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

/**
 * 基础流程缓存
 */
public class PALBasicMethodCache extends Cache<String, PALBasicMethodModel> {
    public PALBasicMethodCache(CachePluginProfile configuration) {
        super(configuration);
        // The index class is also the handle for later calls, so the class passed here must be the
        // one given to getByIndex, getByIndexSingle or removeIndexByKey.
        this.registeIndex(PALBasicMethodCacheIndex1.class, new PALBasicMethodCacheIndex1());
        this.registeIndex(PALBasicMethodCacheIndex2.class, new PALBasicMethodCacheIndex2());
        this.registeIndex(PALBasicMethodCacheIndex3.class, new PALBasicMethodCacheIndex3());
    }

    /**
     * 获取基础流程缓存
     *
     * @return 基础流程缓存
     */
    public static PALBasicMethodCache getCache() {
        return (PALBasicMethodCache) CacheManager.getCache(PALBasicMethodCache.class);
    }

    /**
     * 添加单个基础流程
     *
     * @param model 基础流程对象
     */
    public static void putModel(PALBasicMethodModel model) {
        // Passes true for notifyCluster to the two-argument overload.
        putModel(model, true);
    }


    /**
     * 添加单个基础流程
     *
     * @param model         基础流程对象
     * @param notifyCluster 是否通知集群
     */
    public static void putModel(PALBasicMethodModel model, boolean notifyCluster) {
        getCache().put(model.getId(), model, notifyCluster);
    }

    /**
     * 通过流程ID和工作空间获取基础流程对象
     *
     * @param methodId 基础流程ID
     * @param wsId     工作空间ID
     * @return 基础流程对象{@link PALBasicMethodModel}
     */
    public static PALBasicMethodModel getModelByMethodIdAndWsId(String methodId, String wsId) {
        // For methodId "m1" and wsId "ws1" this looks up "m1-ws1", the same string
        // PALBasicMethodCacheIndex1 derives from a model with those ids.
        return getCache().getByIndexSingle(PALBasicMethodCacheIndex1.class, methodId + "-" + wsId);
    }

    /**
     * 获取所有基础流程对象
     *
     * @return 基础流程对象集合（缓存中所有的）
     */
    public static List<PALBasicMethodModel> getAllBasicMethodModel() {
        Iterator<PALBasicMethodModel> iterator = getCache().iterator();
        return iteratorToList(iterator);
    }

    /**
     * 获取所有基础流程对象(通过工作空间）
     *
     * @param wsId 工作空间ID
     * @return 基础流程对象集合（通过工作空间过滤）
     */
    public static List<PALBasicMethodModel> getAllBasicMethodModel(String wsId) {
        Iterator<PALBasicMethodModel> iterators = getCache().getByIndex(PALBasicMethodCacheIndex2.class, wsId);
        return iteratorToList(iterators);
    }

    /**
     * 通过应用ID获取关联的基础流程
     *
     * @param appId 应用ID
     * @return 基础流程ID列表
     */
    public static List<String> getMethodIdByAppId(String appId) {
        List<PALBasicMethodModel> methodModels = getAllBasicMethodModel();
        // Scans every cached model instead of using an index, keeping the method ids whose app id
        // equals appId; distinct drops repeats, such as one method id cached for two workspaces,
        // and keeps first-seen order.
        return methodModels.stream()
                .filter(model -> appId.equals(model.getAppId()))
                .map(PALBasicMethodModel::getMethodId)
                .distinct()
                .collect(Collectors.toList());
    }

    /**
     * 通过流程ID移除缓存
     *
     * @param methodId 基础流程ID
     */
    public static void removeById(String methodId) {
        // Passes the bare method id as the key of the third index, whose key ignores the
        // workspace, so models of that id in any workspace share it.
        getCache().removeIndexByKey(PALBasicMethodCacheIndex3.class, methodId);
    }

    /**
     * 缓存中，移除所有基础流程对象
     */
    public static void removeAllBasicMethodModel() {
        List<PALBasicMethodModel> list = getAllBasicMethodModel();
        // The full list is built before the first removal, so the removals do not run against the
        // cache's live iterator.
        if (list != null && list.size() > 0) {
            for (PALBasicMethodModel model : list) {
                getCache().remove(model.getId());
            }
        }
    }

    /**
     * 移除工作空间中的所有基础流程缓存
     *
     * @param wsId 工作空间ID
     */
    public static void removeByWsId(String wsId) {
        // Passes the workspace id as the key of the second index, which holds each model's
        // workspace id alone.
        getCache().removeIndexByKey(PALBasicMethodCacheIndex2.class, wsId);
    }

    /**
     * 移除工作空间下指定的基础流程缓存
     *
     * @param wsId     工作空间ID
     * @param methodId 基础流程ID
     */
    public static void removeByWsIdAndMethodId(String wsId, String methodId) {
        // Builds the key in the same "methodId-wsId" order as PALBasicMethodCacheIndex1, even
        // though the parameters arrive as wsId, methodId.
        getCache().removeIndexByKey(PALBasicMethodCacheIndex1.class, methodId + "-" + wsId);
    }

    @Override
    protected void load() {

    }
}
