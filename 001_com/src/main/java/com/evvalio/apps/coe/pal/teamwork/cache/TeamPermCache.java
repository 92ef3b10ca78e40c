/*
 * Keeps team resource permission models in memory, keyed by model id with four indexes. One index
 * gives a single entry per team, workspace and resource triple. The other three list entries by
 * team id, resource id and workspace id. load fills the cache from the database when the table
 * check passes, and the static helpers reach the registered instance through CacheManager.
 */
package com.evvalio.apps.coe.pal.teamwork.cache;

import com.evvalio.apps.coe.pal.team.user.web.UserWeb;
import com.evvalio.apps.coe.pal.teamwork.dao.TeamPerm;
import com.evvalio.apps.coe.pal.teamwork.model.TeamPermModel;
import com.evvalio.apps.resource.plugin.profile.CachePluginProfile;
import com.evvalio.bpms.commons.cache.Cache;
import com.evvalio.bpms.commons.cache.CacheManager;
import com.evvalio.bpms.util.ConsolePrinter;
import com.evvalio.sdk.local.SDK;

import java.util.List;

@Deprecated
public final class TeamPermCache extends Cache<String, TeamPermModel> {

	public TeamPermCache(CachePluginProfile profile) {
		super(profile);
		// Each index class registered here is the one used by the matching static lookup below.
		registeIndex(TeamPermCacheIndex1.class, new TeamPermCacheIndex1());
		registeIndex(TeamPermCacheIndex2.class, new TeamPermCacheIndex2());
		registeIndex(TeamPermCacheIndex3.class, new TeamPermCacheIndex3());
		registeIndex(TeamPermCacheIndex4.class, new TeamPermCacheIndex4());
	}

	public static void putModel(TeamPermModel data) {
		getCache().put(data.getId(), data);
	}

	public static void removeById(String id) {
		getCache().remove(id);
	}

	/**
	 * Builds the same teamId_wsId_resourceId key as TeamPermCacheIndex2, with plVersionId in the
	 * resource position. For example, t1, w1 and p1 give "t1_w1_p1".
	 */
	public static TeamPermModel getByPALFile(String teamId, String wsId, String plVersionId) {
		return (TeamPermModel) getCache().getByIndexSingle(TeamPermCacheIndex2.class,
				new StringBuilder().append(teamId).append("_").append(wsId).append("_").append(plVersionId).toString());
	}

	public static List<TeamPermModel> getPALListOfTeam(String teamId) {
		return iteratorToList(getCache().getByIndex(TeamPermCacheIndex1.class, teamId));
	}

	/**
	 * The argument is matched against each model's resource id through TeamPermCacheIndex3.
	 */
	public static List<TeamPermModel> getTeamListByPALFile(String repositoryId) {
		return iteratorToList(getCache().getByIndex(TeamPermCacheIndex3.class, repositoryId));
	}

	public static List<TeamPermModel> getTeamListByWsId(String wsId) {
		return iteratorToList(getCache().getByIndex(TeamPermCacheIndex4.class, wsId));
	}

	@Override
	public void load() {
		// When the table check is false, the cache stays empty and no log line is written.
		boolean tableExists = new UserWeb().isExistTable();
		if(tableExists){
		List<TeamPermModel> list = new TeamPerm().query().list();
		for (TeamPermModel model : list) {
			put(model.getId(), model, false);
		}
		// Logs the app's localized name together with the number of resource permission rows
		// loaded.
		ConsolePrinter.info(new StringBuilder().append("[").append(SDK.getAppAPI().getAppContext("com.evvalio.apps.coe.pal").getNameI18N())
				.append("]Cache加载CoE流程小组资源权限对象 [").append(list.size()).append("个]").toString());
		}
	}

	public static TeamPermCache getCache() {
		return (TeamPermCache) CacheManager.getCache(TeamPermCache.class);
	}
}
