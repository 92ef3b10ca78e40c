/*
 * Keeps team member permission models in memory, keyed by model id and looked up through two
 * indexes. One index maps a team and user pair to a single entry, and the other maps a team id to
 * all of that team's entries. load fills the cache from the database and attaches each model's
 * extension rows. The static helpers reach the shared instance through CacheManager.
 */
package com.evvalio.apps.coe.pal.teamwork.cache;

import com.evvalio.apps.coe.pal.team.user.web.UserWeb;
import com.evvalio.apps.coe.pal.teamwork.dao.TeamMemberPerm;
import com.evvalio.apps.coe.pal.teamwork.dao.TeamMemberPermExtend;
import com.evvalio.apps.coe.pal.teamwork.model.TeamMemberPermExtendModel;
import com.evvalio.apps.coe.pal.teamwork.model.TeamMemberPermModel;
import com.evvalio.apps.resource.plugin.profile.CachePluginProfile;
import com.evvalio.bpms.commons.cache.Cache;
import com.evvalio.bpms.commons.cache.CacheManager;
import com.evvalio.bpms.util.ConsolePrinter;
import com.evvalio.sdk.local.SDK;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

@Deprecated
public final class TeamMemberPermCache extends Cache<String, TeamMemberPermModel> {

	public TeamMemberPermCache(CachePluginProfile profile) {
		super(profile);
		// These registrations give getByTeamAndUser and getListOfTeam the indexes they query. If
		// either is dropped, that lookup has no index to use.
		registeIndex(TeamMemberPermCacheIndex1.class, new TeamMemberPermCacheIndex1());
		registeIndex(TeamMemberPermCacheIndex2.class, new TeamMemberPermCacheIndex2());
	}

	public static void putModel(TeamMemberPermModel data) {
		getCache().put(data.getId(), data);
	}

	public static void removeById(String id) {
		getCache().remove(id);
	}

	/**
	 * Builds the key the same way TeamMemberPermCacheIndex1 does, teamId + "_" + userId. A null
	 * argument is appended as the text "null".
	 */
	public static TeamMemberPermModel getByTeamAndUser(String teamId, String userId) {
		return (TeamMemberPermModel) getCache()
				.getByIndexSingle(TeamMemberPermCacheIndex1.class, new StringBuilder().append(teamId).append("_")
						.append(userId).toString());
	}

	public static Iterator<TeamMemberPermModel> getListOfTeam(String teamId) {
		return getCache().getByIndex(TeamMemberPermCacheIndex2.class, teamId);
	}

	@Override
	public void load() {
		// If the table check fails, nothing is loaded and nothing is logged, so every lookup finds
		// an empty cache.
		boolean tableExists = new UserWeb().isExistTable();
		if(tableExists){
		List<TeamMemberPermModel> list = new TeamMemberPerm().query().list();
		List<TeamMemberPermExtendModel> list2 = new TeamMemberPermExtend().query().list();

		// Groups extension rows by bindId so they can be matched to permission models by the
		// model's id in one pass.
		Map<String, List<TeamMemberPermExtendModel>> map = new HashMap<String, List<TeamMemberPermExtendModel>>();
		for (TeamMemberPermExtendModel model : list2) {
			if (map.get(model.getBindId()) != null) {
				map.get(model.getBindId()).add(model);
			} else {
				List<TeamMemberPermExtendModel> list3 = new ArrayList<TeamMemberPermExtendModel>();
				list3.add(model);
				map.put(model.getBindId(), list3);
			}
		}

		for (TeamMemberPermModel model : list) {
			// A model with no matching extension rows gets null here, not an empty list.
			model.setTeamMemberPermExtendModel(map.get(model.getId()));
			put(model.getId(), model, false);
		}
		// Logs the app's localized name and the number of member permission rows read.
		ConsolePrinter.info(new StringBuilder().append("[").append(SDK.getAppAPI().getAppContext("com.evvalio.apps.coe.pal").getNameI18N())
				.append("]Cache加载CoE流程小组成员操作权限对象 [").append(list.size()).append("个]").toString());
	   }
	}

	/**
	 * Fetches the instance registered with CacheManager by this class, which all the static
	 * helpers use.
	 */
	public static TeamMemberPermCache getCache() {
		return (TeamMemberPermCache) CacheManager.getCache(TeamMemberPermCache.class);
	}
}
