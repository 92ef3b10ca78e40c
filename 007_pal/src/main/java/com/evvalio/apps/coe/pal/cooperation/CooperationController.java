/*
 * Maps cooperation-team request commands to handlers. Each mapped method except the test command
 * builds a fresh CooperationWeb bound to the caller's UserContext, passes the request parameters
 * through unchanged, and returns the string that object produces. The controller has no fields and
 * creates a new CooperationWeb per request, so no state is shared between calls and no call order
 * is required. The test command reads team info from CooperationCache itself and filters it by the
 * caller's manager rights before returning it as a response string.
 */
package com.evvalio.apps.coe.pal.cooperation;

import com.evvalio.apps.coe.pal.cooperation.cache.CooperationCache;
import com.evvalio.apps.coe.pal.cooperation.cache.model.TeamInfo;
import com.evvalio.apps.coe.pal.cooperation.web.CooperationWeb;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.bind.annotation.Controller;
import com.evvalio.bpms.server.bind.annotation.Mapping;

import java.util.List;

@Controller
public class CooperationController {

	@Mapping("com.evvalio.apps.coe.pal.cooperation_main")
	public String mainPage(UserContext uc, String mainPage) {
		// The mainPage parameter is handed over as is, so which view it selects is decided by
		// CooperationWeb.
		CooperationWeb web = new CooperationWeb(uc);
		return web.mainPage(mainPage);
	}
	
	/**
	 * 查询团队创建 或 更新 数据
	 */
	@Mapping("com.evvalio.apps.coe.pal.cooperation_team_create_or_update_data_query")
	public String queryTeamCreateOrUpdateData(UserContext uc, String teamId) {
		// One command serves both create and update. How a null or empty teamId is treated is left
		// to CooperationWeb.
		CooperationWeb web = new CooperationWeb(uc);
		return web.queryTeamCreateOrUpdateData(teamId);
	}
	
	@Mapping("com.evvalio.apps.coe.pal.cooperation_pal_user_tree_subjson")
	public String queryPalUserTree(UserContext uc, String pid, String parentType) {
		// Both parent arguments are forwarded untouched, and the tree's child nodes are built
		// inside CooperationWeb.
		CooperationWeb web = new CooperationWeb(uc);
		return web.queryPalUserTree(pid, parentType);
	}
	
	/**
	 * 保存团队创建或者更新
	 */
	@Mapping("com.evvalio.apps.coe.pal.cooperation_team_create_or_update_data_save")
	public String saveTeamCreateOrUpdateData(UserContext uc, String data) {
		// data arrives as one raw string and is neither parsed nor checked here, so any format
		// rules live in CooperationWeb.
		CooperationWeb web = new CooperationWeb(uc);
		return web.saveTeamCreateOrUpdateData(data);
	}
	
	/**
	 * 查询团队管理信息列表
	 */
	@Mapping("com.evvalio.apps.coe.pal.cooperation_manage_team_info_list")
	public String queryManageTeamInfoList(UserContext uc) {
		CooperationWeb web = new CooperationWeb(uc);
		return web.queryManageTeamInfoList();
	}
	
	@Mapping("com.evvalio.apps.coe.pal.cooperation_manage_team_info_perm")
	public String queryManageTeamInfoPerm(UserContext uc, String teamIdArr) {
		// teamIdArr is a single string carrying the team ids. It is forwarded without splitting.
		CooperationWeb web = new CooperationWeb(uc);
		return web.queryManageTeamInfoPerm(teamIdArr);
	}
	
	/**
	 * 查询我参与的团队列表
	 */
	@Mapping("com.evvalio.apps.coe.pal.cooperation_manage_joined_team_list_query")
	public String queryJoinedTeamList(UserContext uc) {
		CooperationWeb web = new CooperationWeb(uc);
		return web.queryJoinedTeamList();
	}
	
	/**
	 * 团队排序
	 */
	@Mapping("com.evvalio.apps.coe.pal.cooperation_manage_user_team_sort")
	public String sortTeam(UserContext uc, String teamIds) {
		// The order encoded in teamIds is interpreted by CooperationWeb, not here.
		CooperationWeb web = new CooperationWeb(uc);
		return web.sortTeam(teamIds);
	}
	
	/**
	 * 更新团队基本信息
	 */
	@Mapping("com.evvalio.apps.coe.pal.cooperation_manage_team_baseinfo_update_save")
	public String updateTeamInfo(UserContext uc, String data) {
		CooperationWeb web = new CooperationWeb(uc);
		return web.updateTeamInfo(data);
	}
	
	/**
	 * 更改团队状态
	 */
	@Mapping("com.evvalio.apps.coe.pal.cooperation_manage_team_update_status")
	public String updateTeamStatus(UserContext uc, String teamId, int status) {
		// status is bound from the request as an int, so its meaning and allowed range are set by
		// CooperationWeb.updateTeamStatus.
		CooperationWeb web = new CooperationWeb(uc);
		return web.updateTeamStatus(teamId,status);
	}
	
	/**
	 * 移除团队
	 */
	@Mapping("com.evvalio.apps.coe.pal.cooperation_manage_team_remove")
	public String removeTeam(UserContext uc, String teamId) {
		CooperationWeb web = new CooperationWeb(uc);
		// Only the team id is passed; the acting user reaches CooperationWeb through the
		// UserContext given to its constructor.
		return web.removeTeam(teamId);
	}
	
	/**
	 * 退出团队
	 */
	@Mapping("com.evvalio.apps.coe.pal.cooperation_manage_team_exit")
	public String exitTeam(UserContext uc, String teamId) {
		CooperationWeb web = new CooperationWeb(uc);
		// As with removal, the user who leaves is taken from the UserContext, not from a request
		// parameter.
		return web.exitTeam(teamId);
	}
	
	/**
	 * 查看团队详情
	 */
	@Mapping("com.evvalio.apps.coe.pal.cooperation_manage_team_detail_query")
	public String queryTeamDetail(UserContext uc,String teamId) {
		CooperationWeb web = new CooperationWeb(uc);
		return web.queryTeamDetail(teamId);
	}
	
	/**
	 * 查询团队内部权限
	 */
	@Mapping("com.evvalio.apps.coe.pal.cooperation_role_data_query")
	public String queryRoleData(UserContext uc,String teamId,String userIds) {
		CooperationWeb web = new CooperationWeb(uc);
		// userIds is forwarded as one string, with any splitting done by CooperationWeb.
		return web.queryRoleData(teamId,userIds);
	}
	
	/**
	 * 保存用户权限信息
	 */
	@Mapping("com.evvalio.apps.coe.pal.cooperation_role_user_update_save")
	public String saveUserUpdateRole(UserContext uc,String data) {
		CooperationWeb web = new CooperationWeb(uc);
		return web.saveUserUpdateRole(data);
	}
	
	/**
	 * 移除团队内的角色
	 */
	@Mapping("com.evvalio.apps.coe.pal.cooperation_role_remove")
	public String removeCooperationRole(UserContext uc,String teamId,String roleId) {
		CooperationWeb web = new CooperationWeb(uc);
		return web.removeCooperationRole(teamId,roleId);
	}
	
	/**
	 * 查询角色更新数据
	 */
	@Mapping("com.evvalio.apps.coe.pal.cooperation_role_create_or_update_data_query")
	public String queryRoleUpdateData(UserContext uc,String teamId,String roleId) {
		CooperationWeb web = new CooperationWeb(uc);
		return web.queryRoleUpdateData(teamId,roleId);
	}
	
	/**
	 * 查询隐藏角色更新数据
	 */
	@Mapping("com.evvalio.apps.coe.pal.cooperation_hide_role_update_data_query")
	public String queryHideRoleUpdateData(UserContext uc,String teamId,String userid) {
		CooperationWeb web = new CooperationWeb(uc);
		return web.queryHideRoleUpdateData(teamId,userid);
	}
	
	/**
	 * 查询团队仓库树
	 */
	@Mapping("com.evvalio.apps.coe.pal.cooperation_repository_tree_component_subjson")
	public String queryCooperationTeamRepositoryTree(UserContext uc, String wsId, String teamId, String pid, String categorys) {
		CooperationWeb web = new CooperationWeb(uc);
		// All four arguments are Strings, so their order must match CooperationWeb's signature
		// exactly. A swap would still compile but query the wrong node or workspace.
		return web.queryCooperationTeamRepositoryTree(wsId,teamId,pid,categorys);
	}
	
	/**
	 * 搜索团队仓库树数据
	 */
	@Mapping("com.evvalio.apps.coe.pal.cooperation_repository_tree_component_search")
	public String searchCooperationTeamRepositoryTreeData(UserContext uc, String wsId, String teamId, String rootId,String categorys, String name) {
		CooperationWeb web = new CooperationWeb(uc);
		// Same ordering rule as the tree query, with rootId and the search name added. An empty
		// name is passed through as is.
		return web.searchCooperationTeamRepositoryTreeData(wsId,teamId,rootId,categorys,name);
	}
	
	/**
	 * 搜索用于穿梭框的仓库节点数据
	 */
	@Mapping("com.evvalio.apps.coe.pal.cooperation_repository_all_childern_data_query")
	public String searchCooperationTeamRepositoryAllChildrenData(UserContext uc,String wsId,String teamId,String pid) {
		CooperationWeb web = new CooperationWeb(uc);
		// pid is the node whose children are collected. wsId and teamId travel with it in the same
		// order as in the tree queries.
		return web.searchCooperationTeamRepositoryAllChildrenData(wsId,teamId,pid);
	}
	
	/**
	 * 根据版本ID查询仓库名称
	 */
	@Mapping("com.evvalio.apps.coe.pal.cooperation_repository_names_query")
	public String queryRepositoryNamesByVersionIds(UserContext uc, String versionIds) {
		CooperationWeb web = new CooperationWeb(uc);
		return web.queryRepositoryNamesByVersionIds(versionIds);
	}
	
	/**
	 * 保存角色创建或者更新
	 */
	@Mapping("com.evvalio.apps.coe.pal.cooperation_role_create_or_update_data_save")
	public String saveRoleUpdateData(UserContext uc, String data) {
		CooperationWeb web = new CooperationWeb(uc);
		return web.saveRoleUpdateData(data);
	}
	
	/**
	 * 查询团队成员添加的数据
	 */
	@Mapping("com.evvalio.apps.coe.pal.cooperation_member_add_data_query")
	public String queryCooperationAddMemberData(UserContext uc,String teamId) {
		CooperationWeb web = new CooperationWeb(uc);
		return web.queryCooperationAddMemberData(teamId);
	}
	
	/**
	 * 保存添加的团队成员
	 */
	@Mapping("com.evvalio.apps.coe.pal.cooperation_member_add_data_save")
	public String saveCooperationAddMemberData(UserContext uc,String data) {
		CooperationWeb web = new CooperationWeb(uc);
		return web.saveCooperationAddMemberData(data);
	}
	
	/**
	 * 移除团队成员
	 */
	@Mapping("com.evvalio.apps.coe.pal.cooperation_manage_team_member_remove")
	public String removeCooperationMember(UserContext uc,String teamId,String userIds) {
		CooperationWeb web = new CooperationWeb(uc);
		return web.removeCooperationMember(teamId,userIds);
	}
	
	/**
	 * 将团队成员权限复制给其他成员
	 */
	@Mapping("com.evvalio.apps.coe.pal.cooperation_manage_team_member_perm_copy")
	public String copyCooperationMemberPerm(UserContext uc,String teamId,String userid,String targetUserid) {
		CooperationWeb web = new CooperationWeb(uc);
		// userid is the source and targetUserid the receiver. Both are Strings, so swapping them
		// here would compile and reverse the direction of the copy.
		return web.copyCooperationMemberPerm(teamId,userid,targetUserid);
	}
	
	@Mapping("com.evvalio.apps.coe.pal.cooperation_test")
	public String test(UserContext uc) {
		// The response starts as OK and nothing below changes that, so a caller sees success even
		// when the filtered list ends up empty.
		ResponseObject ro = ResponseObject.newOkResponse();
		
		// Every cached team is loaded first; permission filtering happens afterwards on this list.
		List<TeamInfo> allTeamInfo = CooperationCache.getAllTeamInfo();
		// 同小组管理列表，admin查看全部小组，其他用户只查看其管理的小组
		if (!"admin".equals(uc.getUID())) {
			// For any uid other than admin, each team for which isTeamManager returns false is
			// dropped. For example, with teams A, B and C and the caller managing only B, the list
			// becomes [B]. The admin uid skips this step and keeps all three.
			allTeamInfo.removeIf(team -> !CoeCooperationAPIManager.getInstance().isTeamManager(team.getTeamId(), uc.getUID()));
		}
		
		// The filtered list goes under the key perms, and toString serialises the whole response
		// object as the returned string.
		ro.put("perms", allTeamInfo);
		return ro.toString();
	}
	
}
