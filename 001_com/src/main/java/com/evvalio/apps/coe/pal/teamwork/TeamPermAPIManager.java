/*
 * Gives one shared entry point for team permission checks and changes. Reads go through
 * TeamPermCache and TeamMemberPermCache, while removals and member-permission saves go straight to
 * the TeamPerm and TeamMemberPerm data-access objects.
 */
package com.evvalio.apps.coe.pal.teamwork;

import com.evvalio.apps.coe.pal.teamwork.cache.TeamMemberPermCache;
import com.evvalio.apps.coe.pal.teamwork.cache.TeamPermCache;
import com.evvalio.apps.coe.pal.teamwork.dao.TeamMemberPerm;
import com.evvalio.apps.coe.pal.teamwork.dao.TeamPerm;
import com.evvalio.apps.coe.pal.teamwork.model.TeamMemberPermModel;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.exception.AWSDataAccessException;

import java.util.Iterator;
import java.util.List;

public final class TeamPermAPIManager {

	/**
	 * Created eagerly when the class loads, so getInstance always returns this same object and the
	 * private constructor blocks any others.
	 */
	private static TeamPermAPIManager instance = new TeamPermAPIManager();

	private TeamPermAPIManager() {
	}

	public static TeamPermAPIManager getInstance() {
		return instance;
	}

	/**
	 * 管理平台操作方法级判断
	 * 
	 * @param teamId
	 * @param wsId
	 * @param methodCategary
	 * @return
	 */
	public boolean havingPALMethodPermission(String teamId, String wsId, String methodCategary) {
		return false;
	}

	/**
	 * @Description 推送StudioRepository操作判断
	 * @param teamId
	 * @param wsId
	 * @param repositoryId
	 * @return
	 */
	public boolean havingPALRepositoryPermission(String teamId, String wsId, String repositoryId) {
		// True only when the cache holds an entry under the key teamId_wsId_repositoryId. For
		// example, t1, w1 and r1 look up "t1_w1_r1".
		return (TeamPermCache.getByPALFile(teamId, wsId, repositoryId) != null) ? true : false;
	}

	public void removeAllPerms() throws AWSDataAccessException {
		// Team permissions are deleted before member permissions. If the first delete throws, the
		// member permissions are left untouched.
		new TeamPerm().deleteAllTeamPerm();
		new TeamMemberPerm().deleteAllTeamMemberPerm();
	}

	public void removePermsByTeam(String teamId) throws AWSDataAccessException {
		new TeamPerm().deleteByTeamId(teamId);
		new TeamMemberPerm().deleteByTeamId(teamId);
	}

	/** 获取小组成员权限 **/
	public Iterator<TeamMemberPermModel> getTeamMemberActions(String teamId) {
		return TeamMemberPermCache.getListOfTeam(teamId);
	}

	/** 根据userId和teamId获取小组成员权限 **/
	public TeamMemberPermModel getTeamMemberAction(String teamId, String userId) {
		return TeamMemberPermCache.getByTeamAndUser(teamId, userId);
	}

	/**
	 * Routes each model by its fields: an empty id means insert, an id with an empty action type
	 * means delete by id, and anything else means update. A null list does nothing.
	 */
	public void setTeamMemberAction(List<TeamMemberPermModel> list) throws AWSDataAccessException {
		if (list != null) {
			for (TeamMemberPermModel model : list) {
				if (UtilString.isEmpty(model.getId())) {
					new TeamMemberPerm().insert(model);
				} else if (!UtilString.isEmpty(model.getId()) && UtilString.isEmpty(model.getActionType())) {
					new TeamMemberPerm().delete(model.getId());
				} else {
					new TeamMemberPerm().update(model);
				}
			}
		}
	}


}
