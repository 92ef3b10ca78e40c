/*
 * Holds team cooperation data in memory, one TeamInfo per team id, and answers permission
 * questions about a team and its users from it. load fills the cache from the cooperation API
 * manager, and updateTeamInfo refreshes a single team. The static lookups go through getCache and
 * return an empty collection or null when the team or user is not cached. Only getAllTeamInfo
 * triggers a reload, and only when the cache is empty.
 */
package com.evvalio.apps.coe.pal.cooperation.cache;

import com.evvalio.apps.coe.pal.cooperation.CoeCooperationAPIManager;
import com.evvalio.apps.coe.pal.cooperation.cache.model.TeamInfo;
import com.evvalio.apps.coe.pal.cooperation.cache.model.UserInfo;
import com.evvalio.apps.coe.pal.pal.repository.cache.PALRepositoryCache;
import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryModel;
import com.evvalio.apps.resource.plugin.profile.CachePluginProfile;
import com.evvalio.bpms.commons.cache.Cache;
import com.evvalio.bpms.commons.cache.CacheManager;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.util.ConsolePrinter;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class CooperationCache extends Cache<String, TeamInfo> {
    public CooperationCache(CachePluginProfile profile) {
        super(profile);
    }

    @Override
    protected void load() { //加载到cache中
        List<TeamInfo> allTeamInfo = CoeCooperationAPIManager.getInstance().getAllTeamInfo();
        for (TeamInfo teamInfo : allTeamInfo) {
            this.put(teamInfo.getTeamId(), teamInfo);
        }
        ConsolePrinter.info("[" + SDK.getAppAPI().getAppContext("com.evvalio.apps.coe.pal").getNameI18N() + "]Cache加载pal 小组用户角色权限信息 [" + (allTeamInfo == null ? 0 : allTeamInfo.size()) + "个]");
    }

    public static CooperationCache getCache() {
        return (CooperationCache) CacheManager.getCache(CooperationCache.class);
    }

    /**
     * Reads every cached team. If the cache is empty, it loads once and reads again, so an empty
     * result means the load produced no teams.
     */
    public static List<TeamInfo> getAllTeamInfo() {
        List<TeamInfo> collect = getCache().stream().collect(Collectors.toList());
        if (collect.isEmpty()) {
            getCache().load();
            collect = getCache().stream().collect(Collectors.toList());
        }
        return collect;
    }

    /**
     * A plain cache read with no reload; returns null when the team is not cached.
     */
    public static TeamInfo getTeamInfo(String teamId) {
        return getCache().get(teamId);
    }

    public static Set<String> getUserInfoVersionIds(String teamId) {
       TeamInfo teamInfo =  getTeamInfo(teamId);
       if(null == teamInfo){
           return new HashSet<>();
       }
       return teamInfo.getVersionIds();
    }

    public static List<UserInfo> getUserInfo(String teamId) {
        TeamInfo teamInfo = getCache().get(teamId);
        if(null == teamInfo){
            return new ArrayList<>();
        }
        return teamInfo.getUsers();
    }

    /**
     * Scans the team's users in order and returns the first whose user id equals userid. Returns
     * null if either the team or the user is missing.
     */
    public static UserInfo getUserInfo(String teamId, String userid) {
        TeamInfo teamInfo = getCache().get(teamId);
        if(null ==teamInfo){
            return null;
        }
        for (UserInfo user : teamInfo.getUsers()) {
            if(user.getUserid().equals(userid)){
                return user;
            }
        }
        return null;
    }

    public static List<String> getUserRoles(String teamId, String userid) {
        UserInfo userInfo = getUserInfo(teamId, userid);
        if(null== userInfo){
            return new ArrayList<>();
        }
        return userInfo.getRoleIds();
    }

    public static Set<String> getUserOperatePermission(String teamId, String userid) {
        UserInfo userInfo = getUserInfo(teamId, userid);
        if(null== userInfo){
            return new HashSet<>();
        }
        return userInfo.getOperatePermission();
    }

    /**
     * The "all" marker is expanded into the ids of every app returned by the listApps ASLP call on
     * the PAL app context. If that call is not ok, the result is an empty set, not the marker.
     * Without the marker, the user's own set is returned.
     */
    public static Set<String> getUserAPPPermission(String teamId, String userid) {
        UserInfo userInfo = getUserInfo(teamId, userid);
        if(null== userInfo){
            return new HashSet<>();
        }
        Set<String> appPermission = userInfo.getAppPermission();
        if(appPermission.contains("all")){
            Set<String> set = new HashSet<>();
            String aslp = "aslp://com.evvalio.apps.coe.pal.cooperation/listApps";
            ResponseObject ro = SDK.getAppAPI().callASLP(SDK.getAppAPI().getAppContext("com.evvalio.apps.coe.pal"), aslp, new HashMap());
            if(ro.isOk()){
                JSONArray appArr =  (JSONArray)((Map)ro.getData()).get("apps");
                for (int i = 0; i < appArr.size(); i++) {
                    set.add(appArr.getJSONObject(i).getString("id"));
                }
            }
            return set;
        }
        return appPermission;
    }

    /**
     * @param isValidPermData 是否验证数据存在， 为true的话要验证数据存在才返回
     */
    public static Set<String> getUserDataVisitablePermission(String teamId, String userid,boolean isValidPermData) {
        // Users with all-data permission get every version id of the team. Others get the keys of
        // their data-permission map; when isValidPermData is set, these are kept only if the
        // version still has at least one model in the repository cache. Example: keys {v1, v2},
        // where only v1 has models, yield {v1}.
        UserInfo userInfo = getUserInfo(teamId, userid);
        if(null == userInfo){
            return new HashSet<>();
        }
        if(userInfo.getIsAllDataPermission()){
            TeamInfo teamInfo = getTeamInfo(teamId);
            return teamInfo.getVersionIds();
        }else {
            Set<String> set = new HashSet<>();
            Set<String> keySet = userInfo.getDataPermission().keySet();
            for (String next : keySet) {
                if(isValidPermData){
                    List<PALRepositoryModel> verModels = PALRepositoryCache.getByVersionId(next);
                    if(verModels != null && verModels.size() > 0){
                        set.add(next);
                    }
                }else{
                    set.add(next);
                }
            }
            return set;
        }
    }

    /**
     * All-data users get the fixed set {w, d, v}. Others get the operation set stored for
     * versionId in their data-permission map, which is null when that map has no entry for the
     * version.
     */
    public static Set<String> getUserDataOperatePermission(String teamId, String userid,String versionId) {
        UserInfo userInfo = getUserInfo(teamId, userid);
        if(null == userInfo){
            return new HashSet<>();
        }
        if(userInfo.getIsAllDataPermission()){
            return Arrays.stream(new String[]{"w", "d","v"}).collect(Collectors.toSet());
        }else {
            return userInfo.getDataPermission().get(versionId);
        }
    }



    /**
     * Fetches one team from the API manager and overwrites its cache entry, so changes to that
     * team show up without a full reload.
     */
    public static void updateTeamInfo(String teamId){
        TeamInfo teamInfo = CoeCooperationAPIManager.getInstance().getTeamInfo(teamId);
        getCache().put(teamId, teamInfo);
    }
}
