/*
 * Caches every team role permission record from CoeCooperationRolePermDao by id. It has list
 * indexes on team plus role id, on team alone, and on PAL version id. The static lookups take the
 * instance registered in CacheManager, query one index and return its matches as a list, so
 * callers read permissions without a database query.
 */
package com.evvalio.apps.coe.pal.cooperation.cache;

import com.evvalio.apps.coe.pal.cooperation.dao.CoeCooperationRolePermDao;
import com.evvalio.apps.coe.pal.cooperation.model.CoeCooperationRolePermModel;
import com.evvalio.apps.resource.plugin.profile.CachePluginProfile;
import com.evvalio.bpms.commons.cache.Cache;
import com.evvalio.bpms.commons.cache.CacheManager;
import com.evvalio.bpms.util.ConsolePrinter;
import com.evvalio.sdk.local.SDK;

import java.util.List;

/**
 * 小组角色权限缓存
 */
public class CoeCooperationRolePermCache extends Cache<String, CoeCooperationRolePermModel> {

    public CoeCooperationRolePermCache(CachePluginProfile pp) {
        super(pp);
        registeIndex(CoeCooperationRolePermCacheIndex1.class, new CoeCooperationRolePermCacheIndex1());
        registeIndex(CoeCooperationRolePermCacheIndex2.class, new CoeCooperationRolePermCacheIndex2());
        registeIndex(CoeCooperationRolePermCacheIndex3.class, new CoeCooperationRolePermCacheIndex3());
    }

    public static CoeCooperationRolePermCache getCache() {
        return (CoeCooperationRolePermCache) CacheManager.getCache(CoeCooperationRolePermCache.class);
    }

    public static List<CoeCooperationRolePermModel> getByTeamIdAndRoleId(String teamId,String roleId) {
        // The key is team id, an underscore, then role id, e.g. "t1_r9".
        // CoeCooperationRolePermCacheIndex1 builds it the same way.
        return iteratorToList(getCache().getByIndex(CoeCooperationRolePermCacheIndex1.class, teamId+"_"+roleId));
    }

    public static List<CoeCooperationRolePermModel> getByTeamId(String teamId) {
        return iteratorToList(getCache().getByIndex(CoeCooperationRolePermCacheIndex2.class, teamId));
    }

    public static List<CoeCooperationRolePermModel> getByPalVersionId(String palVersionId) {
        // Several permission records can share one version id, so a list comes back.
        return iteratorToList(getCache().getByIndex(CoeCooperationRolePermCacheIndex3.class, palVersionId));
    }

    @Override
    protected void load() {
        load(this);
    }

    @Override
    protected void load(Cache<String, CoeCooperationRolePermModel> t) {
        // Null from the DAO leaves the cache empty, and the log shows 0 items.
        List<CoeCooperationRolePermModel> _list = new CoeCooperationRolePermDao().getAllInstance();
        if (_list != null) {
            for (CoeCooperationRolePermModel model : _list) {
                t.put(model.getId(), model, false);
            }
        }
        ConsolePrinter.info("[" + SDK.getAppAPI().getAppContext("com.evvalio.apps.coe.pal").getNameI18N() + "]Cache加载PAL小组角色权限对象 [" + (_list == null ? 0 : _list.size()) + "个]");
    }
}
