/*
 * Maps each cooperation request command to a handler method. Each handler builds a new
 * CooperationWeb from the caller's UserContext, passes its request parameters through unchanged,
 * and returns that object's String result. No state is kept in the controller or shared between
 * requests. Team, member, role and repository-tree operations all follow this same path, so the
 * work for any command happens in CooperationWeb.
 */
package com.evvalio.apps.coe.pal.cooperation;

import com.evvalio.apps.coe.pal.cooperation.web.CooperationWeb;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.bind.annotation.Controller;
import com.evvalio.bpms.server.bind.annotation.Mapping;

@Controller
public class CooperationController {

	/**
	 * Entry page of the cooperation app; mainPage is forwarded as given, and the returned String
	 * is whatever CooperationWeb renders for it.
	 */
	@Mapping("com.evvalio.apps.coe.pal.cooperation_main")
	public String mainPage(UserContext uc, String mainPage) {
		// A fresh CooperationWeb per call binds the work to this request's user; no instance is
		// cached or reused across calls.
		CooperationWeb web = new CooperationWeb(uc);
		return web.mainPage(mainPage);
	}
	
	@Mapping("com.evvalio.apps.coe.pal.cooperation_team_create_or_update_data_query")
	public String queryTeamCreateOrUpdateData(UserContext uc, String teamId) {
		CooperationWeb web = new CooperationWeb(uc);
		return web.queryTeamCreateOrUpdateData(teamId);
	}
	
	/**
	 * Lazy tree loading: pid names the node being expanded and parentType its kind, both passed
	 * through as received.
	 */
	@Mapping("com.evvalio.apps.coe.pal.cooperation_pal_user_tree_subjson")
	public String queryPalUserTree(UserContext uc, String pid, String parentType) {
		CooperationWeb web = new CooperationWeb(uc);
		return web.queryPalUserTree(pid, parentType);
	}
	
	@Mapping("com.evvalio.apps.coe.pal.cooperation_team_create_or_update_data_save")
	public String saveTeamCreateOrUpdateData(UserContext uc, String data) {
		CooperationWeb web = new CooperationWeb(uc);
		return web.saveTeamCreateOrUpdateData(data);
	}
	
	@Mapping("com.evvalio.apps.coe.pal.cooperation_manage_team_info_list")
	public String queryManageTeamInfoList(UserContext uc) {
		CooperationWeb web = new CooperationWeb(uc);
		return web.queryManageTeamInfoList();
	}
	
	@Mapping("com.evvalio.apps.coe.pal.cooperation_manage_team_info_perm")
	public String queryManageTeamInfoPerm(UserContext uc, String teamIdArr) {
		CooperationWeb web = new CooperationWeb(uc);
		return web.queryManageTeamInfoPerm(teamIdArr);
	}
	
	@Mapping("com.evvalio.apps.coe.pal.cooperation_manage_joined_team_list_query")
	public String queryJoinedTeamList(UserContext uc) {
		CooperationWeb web = new CooperationWeb(uc);
		return web.queryJoinedTeamList();
	}
	
	@Mapping("com.evvalio.apps.coe.pal.cooperation_manage_user_team_sort")
	public String sortTeam(UserContext uc, String teamIds) {
		CooperationWeb web = new CooperationWeb(uc);
		return web.sortTeam(teamIds);
	}
	
	@Mapping("com.evvalio.apps.coe.pal.cooperation_manage_team_baseinfo_update_save")
	public String updateTeamInfo(UserContext uc, String data) {
		CooperationWeb web = new CooperationWeb(uc);
		return web.updateTeamInfo(data);
	}
	
	@Mapping("com.evvalio.apps.coe.pal.cooperation_manage_team_update_status")
	public String updateTeamStatus(UserContext uc, String teamId, int status) {
		CooperationWeb web = new CooperationWeb(uc);
		return web.updateTeamStatus(teamId, status);
	}
	
	@Mapping("com.evvalio.apps.coe.pal.cooperation_manage_team_remove")
	public String removeTeam(UserContext uc, String teamId) {
		CooperationWeb web = new CooperationWeb(uc);
		return web.removeTeam(teamId);
	}
	
	@Mapping("com.evvalio.apps.coe.pal.cooperation_manage_team_exit")
	public String exitTeam(UserContext uc, String teamId) {
		CooperationWeb web = new CooperationWeb(uc);
		return web.exitTeam(teamId);
	}
	
	@Mapping("com.evvalio.apps.coe.pal.cooperation_manage_team_detail_query")
	public String queryTeamDetail(UserContext uc, String teamId) {
		CooperationWeb web = new CooperationWeb(uc);
		return web.queryTeamDetail(teamId);
	}
	
	@Mapping("com.evvalio.apps.coe.pal.cooperation_role_data_query")
	public String queryRoleData(UserContext uc, String teamId, String userIds) {
		CooperationWeb web = new CooperationWeb(uc);
		return web.queryRoleData(teamId, userIds);
	}
	
	@Mapping("com.evvalio.apps.coe.pal.cooperation_role_user_update_save")
	public String saveUserUpdateRole(UserContext uc, String data) {
		CooperationWeb web = new CooperationWeb(uc);
		return web.saveUserUpdateRole(data);
	}
	
	@Mapping("com.evvalio.apps.coe.pal.cooperation_role_remove")
	public String removeCooperationRole(UserContext uc, String teamId, String roleId) {
		CooperationWeb web = new CooperationWeb(uc);
		return web.removeCooperationRole(teamId, roleId);
	}
	
	@Mapping("com.evvalio.apps.coe.pal.cooperation_role_create_or_update_data_query")
	public String queryRoleUpdateData(UserContext uc, String teamId, String roleId) {
		CooperationWeb web = new CooperationWeb(uc);
		return web.queryRoleUpdateData(teamId, roleId);
	}
	
	@Mapping("com.evvalio.apps.coe.pal.cooperation_hide_role_update_data_query")
	public String queryHideRoleUpdateData(UserContext uc, String teamId, String userid) {
		CooperationWeb web = new CooperationWeb(uc);
		return web.queryHideRoleUpdateData(teamId, userid);
	}
	
	@Mapping("com.evvalio.apps.coe.pal.cooperation_repository_tree_component_subjson")	
	public String queryCooperationTeamRepositoryTree(UserContext uc, String wsId, String teamId, String pid, String categorys) {
		CooperationWeb web = new CooperationWeb(uc);
		return web.queryCooperationTeamRepositoryTree(wsId, teamId, pid, categorys);
	}
	
	@Mapping("com.evvalio.apps.coe.pal.cooperation_repository_tree_component_search")
	public String searchCooperationTeamRepositoryTreeData(UserContext uc, String wsId, String teamId, String rootId, String categorys, String name) {
		CooperationWeb web = new CooperationWeb(uc);
		return web.searchCooperationTeamRepositoryTreeData(wsId, teamId, rootId, categorys, name);
	}
	
	
	@Mapping("com.evvalio.apps.coe.pal.cooperation_repository_all_childern_data_query")
	public String searchCooperationTeamRepositoryAllChildrenData(UserContext uc, String wsId, String teamId, String pid) {
		CooperationWeb web = new CooperationWeb(uc);
		return web.searchCooperationTeamRepositoryAllChildrenData(wsId, teamId, pid);
	}
	
	@Mapping("com.evvalio.apps.coe.pal.cooperation_repository_names_query")
	public String queryRepositoryNamesByVersionIds(UserContext uc, String versionIds) {
		CooperationWeb web = new CooperationWeb(uc);
		return web.queryRepositoryNamesByVersionIds(versionIds);
	}
	
	@Mapping("com.evvalio.apps.coe.pal.cooperation_role_create_or_update_data_save")
	public String saveRoleUpdateData(UserContext uc, String data) {
		CooperationWeb web = new CooperationWeb(uc);
		return web.saveRoleUpdateData(data);
	}
	
	@Mapping("com.evvalio.apps.coe.pal.cooperation_member_add_data_query")
	public String queryCooperationAddMemberData(UserContext uc, String teamId) {
		CooperationWeb web = new CooperationWeb(uc);
		return web.queryCooperationAddMemberData(teamId);
	}
	
	@Mapping("com.evvalio.apps.coe.pal.cooperation_member_add_data_save")
	public String saveCooperationAddMemberData(UserContext uc, String data) {
		CooperationWeb web = new CooperationWeb(uc);
		return web.saveCooperationAddMemberData(data);
	}
	
	@Mapping("com.evvalio.apps.coe.pal.cooperation_manage_team_member_remove")
	public String removeCooperationMember(UserContext uc, String teamId, String userIds) {
		CooperationWeb web = new CooperationWeb(uc);
		return web.removeCooperationMember(teamId, userIds);
	}
	
	@Mapping("com.evvalio.apps.coe.pal.cooperation_manage_team_member_perm_copy")
	public String copyCooperationMemberPerm(UserContext uc, String teamId, String userid, String targetUserid) {
		CooperationWeb web = new CooperationWeb(uc);
		return web.copyCooperationMemberPerm(teamId, userid, targetUserid);
	}
}
