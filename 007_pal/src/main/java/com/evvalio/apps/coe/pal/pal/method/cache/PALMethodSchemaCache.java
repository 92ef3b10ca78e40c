/*
 * Caches method schema models by id and registers four indexes at construction: method id, method
 * id plus language, method id plus workspace id plus language, and workspace id. Lookups reach the
 * registered instance through getCache and join composite keys with "-" in the same field order as
 * the matching index class, so changing one format without the other breaks lookups.
 * shapeAllowOccurrence and getShapeByKey resolve one schema for a workspace, method and language,
 * then read its shape list. Removal goes by id, by method id through the first index, or by
 * workspace through the fourth.
 */
package com.evvalio.apps.coe.pal.pal.method.cache;

import com.evvalio.apps.coe.pal.pal.method.cache.index.PALMethodSchemaCacheIndex1;
import com.evvalio.apps.coe.pal.pal.method.cache.index.PALMethodSchemaCacheIndex2;
import com.evvalio.apps.coe.pal.pal.method.cache.index.PALMethodSchemaCacheIndex3;
import com.evvalio.apps.coe.pal.pal.method.cache.index.PALMethodSchemaCacheIndex4;
import com.evvalio.apps.coe.pal.pal.method.model.PALMethodSchemaModel;
import com.evvalio.apps.coe.pal.pal.method.model.PALMethodShapeSchemaModel;
import com.evvalio.apps.resource.plugin.profile.CachePluginProfile;
import com.evvalio.bpms.commons.cache.Cache;
import com.evvalio.bpms.commons.cache.CacheManager;
import com.evvalio.i18n.I18nRes;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * 流程样式缓存
 */
public class PALMethodSchemaCache extends Cache<String, PALMethodSchemaModel> {
    public PALMethodSchemaCache(CachePluginProfile configuration) {
        super(configuration);
        this.registeIndex(PALMethodSchemaCacheIndex1.class, new PALMethodSchemaCacheIndex1());
        this.registeIndex(PALMethodSchemaCacheIndex2.class, new PALMethodSchemaCacheIndex2());
        this.registeIndex(PALMethodSchemaCacheIndex3.class, new PALMethodSchemaCacheIndex3());
        this.registeIndex(PALMethodSchemaCacheIndex4.class, new PALMethodSchemaCacheIndex4());
    }


    public static PALMethodSchemaCache getCache() {
        return (PALMethodSchemaCache) CacheManager.getCache(PALMethodSchemaCache.class);
    }

    /**
     * 通过ID获取流程样式对象
     *
     * @param id 样式ID
     * @return 样式对象{@link PALMethodSchemaModel}
     */
    public static PALMethodSchemaModel getModelById(String id) {
        return getCache().get(id);
    }

    /**
     * 获取流程样式列表
     *
     * @param methodId 流程ID
     * @return 样式对象{@link PALMethodSchemaModel}列表
     */
    public static List<PALMethodSchemaModel> getModelListByMethodId(String methodId) {
        Iterator<PALMethodSchemaModel> iterator = getCache().getByIndex(PALMethodSchemaCacheIndex1.class, methodId);
        return iteratorToList(iterator);
    }

    /**
     * 获取流程样式
     *
     * @param methodId 流程ID
     * @param lang     语言
     * @return 样式对象{@link PALMethodSchemaModel}
     */
    public static PALMethodSchemaModel getModelListByMethodIdAndLang(String methodId, String lang) {
        // Key order is method id then language, for example "m1-en", matching
        // PALMethodSchemaCacheIndex2; the workspace is not part of this key.
        return getCache().getByIndexSingle(PALMethodSchemaCacheIndex2.class, methodId + "-" + lang);
    }

    /**
     * 获取流程样式
     *
     * @param methodId 流程ID
     * @param lang     语言
     * @param wsId     工作空间ID
     * @return 样式对象{@link PALMethodSchemaModel}
     */
    public static PALMethodSchemaModel getModelListByMethodIdAndLangAndWsId(String methodId, String lang, String wsId) {
        // Key order is method id, workspace id, language, for example "m1-ws1-en", even though the
        // parameters arrive as methodId, lang, wsId.
        return getCache().getByIndexSingle(PALMethodSchemaCacheIndex3.class, methodId + "-" + wsId + "-" + lang);
    }

    /**
     * 获取流程中所有节点是否允许出现多个（按当前用户语言）
     *
     * @param wsId     工作空间ID
     * @param methodId 流程ID
     * @return key: 节点key，value：是否允许多个
     */
    public static Map<String, Boolean> shapeAllowOccurrence(String wsId, String methodId) {
        // The language comes from the current user through I18nRes, not from a parameter.
        PALMethodSchemaModel schemaModel = getModelListByMethodIdAndLangAndWsId(methodId, I18nRes.getUserLanguage(), wsId);
        if (schemaModel != null) {
            List<PALMethodShapeSchemaModel> shapeSchemaList = schemaModel.getShapeSchemaList();
            // On a repeated shape key the merge function keeps the first value: shapes "task"=true
            // then "task"=false give "task"=true. Without it, toMap would throw
            // IllegalStateException on the duplicate key.
            return shapeSchemaList.stream().collect(
                    Collectors.toMap(PALMethodShapeSchemaModel::getKey,
                            PALMethodShapeSchemaModel::isAllowOccurrence,
                            (existingValue, newValue) -> existingValue));
        }
        // When no schema matches, callers get an empty map, not null.
        return new HashMap<>();
    }


    /**
     * 获取流程中指定节点对应的样式
     *
     * @param wsId     工作空间ID
     * @param lang     语言
     * @param methodId 流程ID
     * @param shapeKey 节点key
     * @return 样式中节点对象的样式
     */
    public static PALMethodShapeSchemaModel getShapeByKey(String wsId, String lang, String methodId, String shapeKey) {
        PALMethodSchemaModel schemaModel = getModelListByMethodIdAndLangAndWsId(methodId, lang, wsId);
        if (schemaModel == null) {
            return null;
        }
        List<PALMethodShapeSchemaModel> shapeSchemaList = schemaModel.getShapeSchemaList();

        // Returns the first shape whose key equals shapeKey, or null when none matches; a missing
        // schema also returns null above.
        return shapeSchemaList.stream()
                .filter(shape -> shape.getKey().equals(shapeKey))
                .findFirst()
                .orElse(null);
    }

    /**
     * 添加样式model到缓存
     *
     * @param model {@link PALMethodSchemaModel}
     */
    public static void putModel(PALMethodSchemaModel model) {
        putModel(model, true);
    }


    /**
     * 添加样式model到缓存
     *
     * @param model         {@link PALMethodSchemaModel}
     * @param notifyCluster 是否通知集群
     */
    public static void putModel(PALMethodSchemaModel model, boolean notifyCluster) {
        // A null model is skipped, so put is never called and no cluster notice goes out.
        if (model != null) {
            getCache().put(model.getId(), model, notifyCluster);
        }
    }

    /**
     * 通过ID移除流程样式缓存
     *
     * @param id 流程样式ID
     */
    public static void removeModelById(String id) {
        getCache().remove(id);
    }

    /**
     * 通过流程ID移除流程样式缓存
     *
     * @param methodId 流程ID
     */
    public static void removeByMethodId(String methodId) {
        // Collects the method's schemas through the first index into a list, then removes each one
        // by its id.
        List<PALMethodSchemaModel> list = getModelListByMethodId(methodId);
        if (list != null) {
            for (PALMethodSchemaModel model : list) {
                removeModelById(model.getId());
            }
        }
    }

    /**
     * 通过流程ID移除流程样式缓存(指定工作空间）
     *
     * @param methodId 流程ID
     * @param wsId     工作空间ID
     */
    public static void removeByMethodIdAndWsId(String methodId, String wsId) {
        List<PALMethodSchemaModel> list = getModelListByMethodId(methodId);
        if (list != null) {
            for (PALMethodSchemaModel model : list) {
                // Only schemas of the given workspace are removed; schemas of the same method in
                // other workspaces stay cached.
                if (model.getWsId().equals(wsId)) {
                    removeModelById(model.getId());
                }
            }
        }
    }

    /**
     * 移除所有缓存
     */
    public static void removeAll() {
        Iterator<PALMethodSchemaModel> iterator = getCache().iterator();
        while (iterator.hasNext()) {
            PALMethodSchemaModel next = iterator.next();
            getCache().remove(next.getId());
        }
    }


    /**
     * 通过工作空间ID移除缓存
     *
     * @param wsId 工作空间ID
     */
    public static void removeByWsId(String wsId) {
        // Passes the workspace id as the key of the fourth index, whose key is each model's
        // workspace id alone.
        getCache().removeIndexByKey(PALMethodSchemaCacheIndex4.class, wsId);
    }

    /**
     * Loads nothing, so the cache stays empty until putModel is called.
     */
    @Override
    protected void load() {

    }
}
