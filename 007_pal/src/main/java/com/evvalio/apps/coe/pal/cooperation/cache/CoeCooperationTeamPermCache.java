/*
 * Caches every team permission record from CoeCooperationTeamPermDao by id, indexed by team id and
 * by PAL version id. The two static lookups get the instance registered in CacheManager, read one
 * index and return its matches as a list. load fills the cache from the DAO and logs how many
 * records it found.
 */
package com.evvalio.apps.coe.pal.cooperation.cache;

import com.evvalio.apps.coe.pal.cooperation.dao.CoeCooperationTeamPermDao;
import com.evvalio.apps.coe.pal.cooperation.model.CoeCooperationTeamPermModel;
import com.evvalio.apps.resource.plugin.profile.CachePluginProfile;
import com.evvalio.bpms.commons.cache.Cache;
import com.evvalio.bpms.commons.cache.CacheManager;
import com.evvalio.bpms.util.ConsolePrinter;
import com.evvalio.sdk.local.SDK;

import java.util.List;

/**
 * 小组权限缓存
 */
public class CoeCooperationTeamPermCache extends Cache<String, CoeCooperationTeamPermModel> {

    public CoeCooperationTeamPermCache(CachePluginProfile pp) {
        super(pp);
        registeIndex(CoeCooperationTeamPermCacheIndex1.class, new CoeCooperationTeamPermCacheIndex1());
        registeIndex(CoeCooperationTeamPermCacheIndex2.class, new CoeCooperationTeamPermCacheIndex2());
    }

    public static CoeCooperationTeamPermCache getCache() {
        return (CoeCooperationTeamPermCache) CacheManager.getCache(CoeCooperationTeamPermCache.class);
    }

    public static List<CoeCooperationTeamPermModel> getByTeamId(String teamId) {
        // Both keys in this cache are used as they come, with no underscore join as in the role
        // caches.
        return iteratorToList(getCache().getByIndex(CoeCooperationTeamPermCacheIndex1.class, teamId));
    }

    public static List<CoeCooperationTeamPermModel> getByPalVersionId(String palVersionId) {
        return iteratorToList(getCache().getByIndex(CoeCooperationTeamPermCacheIndex2.class, palVersionId));
    }

    @Override
    protected void load() {
        load(this);
    }

    @Override
    protected void load(Cache<String, CoeCooperationTeamPermModel> t) {
        // A null list from the DAO loads nothing and is logged as 0.
        List<CoeCooperationTeamPermModel> _list = new CoeCooperationTeamPermDao().getAllInstance();
        if (_list != null) {
            for (CoeCooperationTeamPermModel model : _list) {
                t.put(model.getId(), model, false);
            }
        }
        ConsolePrinter.info("[" + SDK.getAppAPI().getAppContext("com.evvalio.apps.coe.pal").getNameI18N() + "]Cache加载PAL小组权限对象 [" + (_list == null ? 0 : _list.size()) + "个]");
    }
}
