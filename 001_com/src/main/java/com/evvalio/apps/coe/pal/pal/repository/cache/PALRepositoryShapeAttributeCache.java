/*
 * Loads all PALRepositoryShapeAttributeModel rows from PALRepositoryShapeAttributeDao into a cache
 * keyed by row id and registers six indexes. The lookups narrow step by step: by wsId, then by
 * wsId and methodId, then with shapeName added, then with attrId added to reach a single
 * attribute. Two more lookups use the keys wsId, methodId and attrId, and methodId and attrId.
 * Each lookup joins its parts with hyphens in a fixed order, and that order must match the key its
 * index class builds.
 */
package com.evvalio.apps.coe.pal.pal.repository.cache;

import com.evvalio.apps.coe.pal.pal.repository.dao.PALRepositoryShapeAttributeDao;
import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryShapeAttributeModel;
import com.evvalio.apps.resource.plugin.profile.CachePluginProfile;
import com.evvalio.bpms.commons.cache.Cache;
import com.evvalio.bpms.commons.cache.CacheManager;
import com.evvalio.bpms.util.ConsolePrinter;
import com.evvalio.sdk.local.SDK;

import java.util.List;

public class PALRepositoryShapeAttributeCache extends Cache<String, PALRepositoryShapeAttributeModel> {

    public PALRepositoryShapeAttributeCache(CachePluginProfile configuration) {
        super(configuration);
        registeIndex(PALRepositoryShapeAttributeCacheIndex1.class, new PALRepositoryShapeAttributeCacheIndex1());
        registeIndex(PALRepositoryShapeAttributeCacheIndex2.class, new PALRepositoryShapeAttributeCacheIndex2());
        registeIndex(PALRepositoryShapeAttributeCacheIndex3.class, new PALRepositoryShapeAttributeCacheIndex3());
        registeIndex(PALRepositoryShapeAttributeCacheIndex4.class, new PALRepositoryShapeAttributeCacheIndex4());
        registeIndex(PALRepositoryShapeAttributeCacheIndex5.class, new PALRepositoryShapeAttributeCacheIndex5());
        registeIndex(PALRepositoryShapeAttributeCacheIndex6.class, new PALRepositoryShapeAttributeCacheIndex6());
    }

    @Override
    public void load() {
        load(this);
    }

    @Override
    protected void load(Cache<String, PALRepositoryShapeAttributeModel> t) {
        List<PALRepositoryShapeAttributeModel> _list = new PALRepositoryShapeAttributeDao().query().list();
        if (_list != null) {
            for (PALRepositoryShapeAttributeModel model : _list) {
                t.put(model.getId(), model, false);
            }
        }
        ConsolePrinter.info("[" + SDK.getAppAPI().getAppContext("com.evvalio.apps.coe.pal").getNameI18N() + "]Cache加载CoE流程资产库模型形状属性配置 [" + (_list == null ? 0 : _list.size()) + "个]");
    }

    public static PALRepositoryShapeAttributeCache getCache() {
        return (PALRepositoryShapeAttributeCache) CacheManager.getCache(PALRepositoryShapeAttributeCache.class);
    }

    public static List<PALRepositoryShapeAttributeModel> getAttributeListByWsId(final String wsId) {
        return iteratorToList(getCache().getByIndex(PALRepositoryShapeAttributeCacheIndex1.class, wsId));
    }

    /**
     * wsId "w1" and methodId "m1" give the key "w1-m1".
     */
    public static List<PALRepositoryShapeAttributeModel> getAttributeListByMethod(final String wsId, final String methodId) {
        return iteratorToList(getCache().getByIndex(PALRepositoryShapeAttributeCacheIndex2.class, wsId + "-" + methodId));
    }

    public static List<PALRepositoryShapeAttributeModel> getAttributeListByShapeName(final String wsId, final String methodId, final String shapeName) {
        // The parts go in the order wsId, methodId, shapeName, the same order
        // PALRepositoryShapeAttributeCacheIndex3 uses; if either side changed its order, every
        // lookup here would miss.
        return iteratorToList(getCache().getByIndex(PALRepositoryShapeAttributeCacheIndex3.class, wsId + "-" + methodId + "-" + shapeName));
    }

    /**
     * Reads the single-value index with the full four-part key, for example "w1-m1-s1-a1", and
     * returns one attribute model.
     */
    public static PALRepositoryShapeAttributeModel getAttributeModelByAttrId(final String wsId, final String methodId, final String shapeName, final String attrId) {
        return getCache().getByIndexSingle(PALRepositoryShapeAttributeCacheIndex4.class, wsId + "-" + methodId + "-" + shapeName + "-" + attrId);
    }

    /**
     * Has the same name as the four-argument overload but returns a list, and its key has no
     * shapeName: "w1-m1-a1".
     */
    public static List<PALRepositoryShapeAttributeModel> getAttributeModelByAttrId(final String wsId, final String methodId, final String attrId) {
        return iteratorToList(getCache().getByIndex(PALRepositoryShapeAttributeCacheIndex5.class, wsId + "-" + methodId + "-" + attrId));
    }

    /**
     * Leaves out wsId, so the key for methodId "m1" and attrId "a1" is just "m1-a1".
     */
    public static List<PALRepositoryShapeAttributeModel> getAttributeModelListByAttrId(final String methodId, final String attrId) {
        return iteratorToList(getCache().getByIndex(PALRepositoryShapeAttributeCacheIndex6.class, methodId + "-" + attrId));
    }
}
