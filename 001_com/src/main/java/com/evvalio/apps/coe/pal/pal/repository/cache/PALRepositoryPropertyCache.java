/*
 * Loads all PALRepositoryPropertyModel rows from PALRepositoryPropertyDao into a cache keyed by
 * row id. It registers three indexes: by plId, by the plId and propertyId pair, and by propertyId
 * alone. The static helpers fetch the shared instance from CacheManager and build keys in the same
 * hyphen-joined form the index classes use.
 */
package com.evvalio.apps.coe.pal.pal.repository.cache;

import com.evvalio.apps.coe.pal.pal.repository.dao.PALRepositoryPropertyDao;
import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryPropertyModel;
import com.evvalio.apps.resource.plugin.profile.CachePluginProfile;
import com.evvalio.bpms.commons.cache.Cache;
import com.evvalio.bpms.commons.cache.CacheManager;
import com.evvalio.bpms.util.ConsolePrinter;
import com.evvalio.sdk.local.SDK;

import java.util.List;

public class PALRepositoryPropertyCache extends Cache<String, PALRepositoryPropertyModel> {

    public PALRepositoryPropertyCache(CachePluginProfile configuration) {
        super(configuration);
        registeIndex(PALRepositoryPropertyCacheIndex1.class, new PALRepositoryPropertyCacheIndex1());
        registeIndex(PALRepositoryPropertyCacheIndex2.class, new PALRepositoryPropertyCacheIndex2());
        registeIndex(PALRepositoryPropertyCacheIndex3.class, new PALRepositoryPropertyCacheIndex3());
    }

    @Override
    public void load() {
        load(this);
    }

    @Override
    protected void load(Cache<String, PALRepositoryPropertyModel> t) {
        List<PALRepositoryPropertyModel> _list = new PALRepositoryPropertyDao().query().list();
        for (PALRepositoryPropertyModel property : _list) {
            t.put(property.getId(), property, false);
        }
        ConsolePrinter.info("[" + SDK.getAppAPI().getAppContext("com.evvalio.apps.coe.pal").getNameI18N() + "]Cache加载CoE流程资产库文件属性内容 [" + (_list == null ? 0 : _list.size()) + "个]");
    }

    public static PALRepositoryPropertyCache getCache() {
        return (PALRepositoryPropertyCache) CacheManager.getCache(PALRepositoryPropertyCache.class);
    }

    /**
     * 通过关联Id获取属性列表
     */
    public static List<PALRepositoryPropertyModel> getPropertyByPlId(final String plId) {
        return iteratorToList(getCache().getByIndex(PALRepositoryPropertyCacheIndex1.class, plId));
    }

    /**
     * Goes through the single-value index, so the result is one model for the pair and not a list;
     * plId "a" and propertyId "b" give the key "a-b".
     */
    public static PALRepositoryPropertyModel getPropertyByPropertyId(final String plId, final String propertyId) {
        return getCache().getByIndexSingle(PALRepositoryPropertyCacheIndex2.class, plId + "-" + propertyId);
    }

    /**
     * Same name as the two-argument lookup, but it returns every property with this propertyId
     * across all plIds.
     */
    public static List<PALRepositoryPropertyModel> getPropertyByPropertyId(final String propertyId) {
        return iteratorToList(getCache().getByIndex(PALRepositoryPropertyCacheIndex3.class, propertyId));
    }
}
