/*
 * Keeps every team-role record from CoeCooperationRoleDao in memory, keyed by id. It has three
 * list indexes: team plus role type, team plus role name, and team alone. The static lookups take
 * the instance registered in CacheManager, query one index and turn the matches into a list.
 * Lookup keys must be built exactly as the index classes build them.
 */
package com.evvalio.apps.coe.pal.cooperation.cache;

import com.evvalio.apps.coe.pal.cooperation.dao.CoeCooperationRoleDao;
import com.evvalio.apps.coe.pal.cooperation.model.CoeCooperationRoleModel;
import com.evvalio.apps.resource.plugin.profile.CachePluginProfile;
import com.evvalio.bpms.commons.cache.Cache;
import com.evvalio.bpms.commons.cache.CacheManager;
import com.evvalio.bpms.util.ConsolePrinter;
import com.evvalio.sdk.local.SDK;

import java.util.List;

/**
 * 小组角色信息缓存
 */
public class CoeCooperationRoleCache extends Cache<String, CoeCooperationRoleModel> {

    public CoeCooperationRoleCache(CachePluginProfile pp) {
        super(pp);
        registeIndex(CoeCooperationRoleCacheIndex1.class, new CoeCooperationRoleCacheIndex1());
        registeIndex(CoeCooperationRoleCacheIndex2.class, new CoeCooperationRoleCacheIndex2());
        registeIndex(CoeCooperationRoleCacheIndex3.class, new CoeCooperationRoleCacheIndex3());
    }

    public static CoeCooperationRoleCache getCache() {
        return (CoeCooperationRoleCache) CacheManager.getCache(CoeCooperationRoleCache.class);
    }

    public static List<CoeCooperationRoleModel> getByTeamIdAndRoleName(String teamId,String roleName) {
        // The key joins the two parts with an underscore, so team "t1" and role "r" give "t1_r",
        // the same form CoeCooperationRoleCacheIndex2 produces.
        return iteratorToList(getCache().getByIndex(CoeCooperationRoleCacheIndex2.class, teamId+"_"+roleName));
    }

    public static List<CoeCooperationRoleModel> getByTeamIdAndRoleType(String teamId,int roleType) {
        // The int roleType becomes text by concatenation, so type 2 for team t1 looks up "t1_2".
        return iteratorToList(getCache().getByIndex(CoeCooperationRoleCacheIndex1.class, teamId+"_"+roleType));
    }

    public static List<CoeCooperationRoleModel> getCooperationAllRoleByTeam(String teamId) {
        return iteratorToList(getCache().getByIndex(CoeCooperationRoleCacheIndex3.class, teamId));
    }

    @Override
    protected void load() {
        load(this);
    }

    @Override
    protected void load(Cache<String, CoeCooperationRoleModel> t) {
        // A null list from the DAO loads nothing and is logged as 0 items.
        List<CoeCooperationRoleModel> _list = new CoeCooperationRoleDao().getAllInstance();
        if (_list != null) {
            for (CoeCooperationRoleModel model : _list) {
                t.put(model.getId(), model, false);
            }
        }
        ConsolePrinter.info("[" + SDK.getAppAPI().getAppContext("com.evvalio.apps.coe.pal").getNameI18N() + "]Cache加载PAL小组角色对象 [" + (_list == null ? 0 : _list.size()) + "个]");
    }
}
