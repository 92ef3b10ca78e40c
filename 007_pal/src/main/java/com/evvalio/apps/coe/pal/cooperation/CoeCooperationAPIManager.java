/*
 * Manages cooperation teams and exposes them through one shared instance: their members, roles,
 * the model versions each team may see (team permissions) and per-role permissions on those
 * versions (role permissions), each stored through its own DAO. Query methods read these tables
 * directly. Permission checks read CooperationCache, and the methods that add permission rows call
 * CooperationCache.updateTeamInfo afterwards so the cache matches the tables. getTeamInfo and
 * getUserInfoByTeamId build the TeamInfo/UserInfo records that describe a team's members and their
 * merged permissions. The IsOlderVersion property of the PAL app decides between the old "w,d,v"
 * action codes and the newer "createProcess,batch" codes.
 */
package com.evvalio.apps.coe.pal.cooperation;

import com.evvalio.apps.coe.pal.cooperation.cache.CooperationCache;
import com.evvalio.apps.coe.pal.cooperation.cache.model.TeamInfo;
import com.evvalio.apps.coe.pal.cooperation.cache.model.UserInfo;
import com.evvalio.apps.coe.pal.cooperation.constant.CoeCooperationConst;
import com.evvalio.apps.coe.pal.cooperation.dao.CoeCooperationMemberDao;
import com.evvalio.apps.coe.pal.cooperation.dao.CoeCooperationRoleDao;
import com.evvalio.apps.coe.pal.cooperation.dao.CoeCooperationRolePermDao;
import com.evvalio.apps.coe.pal.cooperation.dao.CoeCooperationTeamDao;
import com.evvalio.apps.coe.pal.cooperation.dao.CoeCooperationTeamPermDao;
import com.evvalio.apps.coe.pal.cooperation.model.CoeCooperationMemberModel;
import com.evvalio.apps.coe.pal.cooperation.model.CoeCooperationRoleModel;
import com.evvalio.apps.coe.pal.cooperation.model.CoeCooperationRolePermModel;
import com.evvalio.apps.coe.pal.cooperation.model.CoeCooperationTeamModel;
import com.evvalio.apps.coe.pal.cooperation.model.CoeCooperationTeamPermModel;
import com.evvalio.apps.coe.pal.pal.repository.PALRepositoryQueryAPIManager;
import com.evvalio.apps.coe.pal.pal.repository.cache.PALRepositoryCache;
import com.evvalio.apps.coe.pal.pal.repository.dao.CoeProcessLevelDaoFacotory;
import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryModel;
import com.evvalio.apps.coe.pal.pal.ws.dao.CoeWorkSpaceDaoFactory;
import com.evvalio.apps.coe.pal.pal.ws.model.CoeWorkSpaceModel;
import com.evvalio.apps.coe.pal.team.user.dao.CoeUser;
import com.evvalio.apps.coe.pal.team.user.model.CoeUserModel;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.server.DispatcherRequest;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.UUIDGener;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.sdk.local.SDK;
import com.evvalio.sdk.local.api.AppAPI;
import com.alibaba.fastjson.JSONArray;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;

/**
 * Holds no state of its own beyond the singleton; every method builds fresh DAO objects, so calls
 * share nothing except the database and CooperationCache.
 */
public class CoeCooperationAPIManager {

	
	/**
	 * Created eagerly when the class loads, so getInstance never returns null.
	 */
	private static CoeCooperationAPIManager instance = new CoeCooperationAPIManager();
	
	/**
	 * Private so that getInstance is the only way to obtain the manager.
	 */
	private CoeCooperationAPIManager() {}
	
	public static CoeCooperationAPIManager getInstance() {
		return instance;
	}
	
	/**
	 * Several permission queries below only consult the cooperation cache when this reports the
	 * cooperation app as active; otherwise they fall back to permissive defaults.
	 */
	public boolean isInstall() {
		return SDK.getAppAPI().isActive("com.evvalio.apps.coe.pal.cooperation");
	}
	
	/**
	 * Deletes cooperation members whose user ID no longer appears among PAL users, logging each
	 * deletion. The PAL user list is loaded only when at least one member exists.
	 */
	public void syncCooperationMemberFromPal() {
		CoeCooperationMemberDao memberDao = new CoeCooperationMemberDao();
		List<CoeCooperationMemberModel> memberModels = memberDao.getAllUserList();
		
		Set<String> coopUserIds = new HashSet<>();
		for (CoeCooperationMemberModel memberModel : memberModels) {
			coopUserIds.add(memberModel.getUserId());
		}
		
		if (!coopUserIds.isEmpty()) {
			List<CoeUserModel> coeUserModels = new CoeUser().getCoeUsers();
			Set<String> userIds = new HashSet<>();
			for (CoeUserModel userModel : coeUserModels) {
				userIds.add(userModel.getUserId());
			}
			
			for (String userId : coopUserIds) {
				// Example: member IDs {a, b} and PAL user IDs {a} remove b through
				// memberDao.remove and log one line naming b.
				if (!userIds.contains(userId)) {
					memberDao.remove(userId);
					SDK.getLogAPI().consoleInfo("[" + SDK.getAppAPI().getAppContext("com.evvalio.apps.coe.pal").getNameI18N() + "][删除]同步PAL用户，同步PAL用户至PAL小组成员，删除在PAL小组中存在但是不在PAL用户中存在的成员[" + userId + "]");
				}
			}
		}
		
	}
	
	/**
	 * 根据小组ID获取小组对象
	 * @param teamId
	 * @return CoeCooperationTeamModel
	 */
	public CoeCooperationTeamModel queryCooperationTeamById(String teamId) {
		CoeCooperationTeamDao dao = new CoeCooperationTeamDao();
		return dao.getInstance(teamId);
	}
	
	/**
	 * 根据小组ID获取小组对象
	 * @param teamId
	 * @param isRun 是否获取执行中的小组
	 * @return
	 */
	public CoeCooperationTeamModel queryCooperationTeamById(String teamId, boolean isRun) {
		// With isRun set, only a team whose status is 0 (running) is returned. Example: an
		// existing team with status 1 and isRun true yields null, the same result as a missing
		// team.
		CoeCooperationTeamModel model = new CoeCooperationTeamDao().getInstance(teamId);
		if (null != model && isRun) {
			return 0 == model.getTeamStatus() ? model : null;
		}
		return model;
	}
	
	/**
	 * 根据工作区ID获取小组对象列表
	 * @param wsId
	 * @param isRun 是否获取执行中的小组
	 * @return
	 */
	public List<CoeCooperationTeamModel> queryCooperationTeamByWsId(String wsId, boolean isRun) {
		CoeCooperationTeamDao teamDao = new CoeCooperationTeamDao();
		List<CoeCooperationTeamModel> teamModels = teamDao.getListByWsId(wsId);
		
		// The running-status filter is applied only to a non-empty list; a null list from the DAO
		// is returned as it is.
		if (null != teamModels && teamModels.size() > 0 && isRun) {
			teamModels = teamModels.stream().filter(model -> 0 == model.getTeamStatus()).collect(Collectors.toList());
		}
		return teamModels;
	}
	
	public List<String> queryCooperationCategoryList(){
		CoeCooperationTeamDao dao = new CoeCooperationTeamDao();
		return dao.getCategoryList();
	}
	
	/**
	 * 获取协作小组成员数据表列表
	 * @param teamId
	 * @return list
	 */
	public List<CoeCooperationMemberModel> queryCooperationTeamMemberList(String teamId) {
		CoeCooperationMemberDao dao = new CoeCooperationMemberDao();
		return dao.queryUserListByTeam(teamId);
	}
	/**
	 * 获取协作小组成员数据表列表根据用户ID
	 * @param teamId,userid
	 * @return list
	 */
	public List<CoeCooperationMemberModel> queryCooperationTeamMembersByUser(String teamId,String userid) {
		CoeCooperationMemberDao dao = new CoeCooperationMemberDao();
		return dao.getTeamRolesByUser(teamId,userid);
	}	
	/**
	 * 根据用户ID和团队Id获取对应隐藏角色
	 * @param teamId, userid
	 * @return role
	 */
	public CoeCooperationRoleModel queryCooperationTeamHideRole(String teamId,String userid) {
		CoeCooperationRoleDao roleDao = new CoeCooperationRoleDao();
		return roleDao.getCooperationHideRoleByRoleName(teamId,userid);
	}	
	
	/**
	 * 获取协作小组管理员用户ID列表
	 * @param teamId
	 * @return
	 */
	public List<String> queryCooperationAdminUsers(String teamId){
		CoeCooperationMemberDao dao = new CoeCooperationMemberDao();
		// The same "0" argument is passed by isTeamManager, so both methods read the same
		// administrator list.
		return dao.getCooperationAdminUsers(teamId,"0");
	}
	
	
	/**
	 * 判断用户是否是小组管理员
	 * @param teamId
	 * @param userId
	 * @return
	 */
	public boolean isTeamManager(String teamId,String userId){
		CoeCooperationMemberDao dao = new CoeCooperationMemberDao();
		List<String> list = dao.getCooperationAdminUsers(teamId, "0");
		// A null list from the DAO counts as "not a manager" rather than failing.
		return list != null && list.contains(userId);
	}
	
	/**
	 * 获取协作小组工序、作业ID列表
	 * @param teamId
	 * @return list
	 */
	public List<String> queryCooperationTeamPermVerIds(String teamId){
		CoeCooperationTeamPermDao dao = new CoeCooperationTeamPermDao();
		return dao.getCooperationTeamPermVerIds(teamId);
	}
	
	/**
	 * 获取协作小组管理角色对象
	 * @param teamId
	 * @return
	 */
	public CoeCooperationRoleModel queryCooperationManageRole(String teamId) {
		// When the DAO returns several manager roles, the first in DAO order is used; an empty
		// list gives null.
		List<CoeCooperationRoleModel> list = queryCooperationRoleByType(teamId, CoeCooperationConst.ROLE_TYPE_MANAGER);
		if (list.size() > 0) {
			return list.get(0);
		}
		return null;
	}
	
	/**
	 * 获取协作小组指定角色类型列表
	 * @param roleType 0：管理  1：设计  2：浏览
	 * @param teamId
	 * @return list
	 */
	public List<CoeCooperationRoleModel> queryCooperationRoleByType(String teamId,int roleType){
		CoeCooperationRoleDao dao = new CoeCooperationRoleDao();
		return dao.getCooperationRoleByType(teamId, roleType);
	}
	
	/**
	 * 创建默认角色
	 * @param teamId
	 * @param userId
	 * @return
	 */
	public boolean createCooperationDefaultRole(String teamId,String userId){
		// Creates the three default roles with types 0, 1 and 2 and one shared timestamp, and
		// inserts them in a single batch. The two richer roles carry the old action codes "w,d,v",
		// which compareRoleActionPerm and the old branch of queryCooperationMemberActionPerm test
		// for.
		Timestamp nowTime = new Timestamp(System.currentTimeMillis());
		
		CoeCooperationRoleModel role1 = new CoeCooperationRoleModel(UUIDGener.getUUID(), teamId, "管理员", "拥有小组的管理权限，可以对小组信息和小组成员进行管理。", 0,"all","w,d,v", "all", userId, nowTime, userId, nowTime);
		CoeCooperationRoleModel role2 = new CoeCooperationRoleModel(UUIDGener.getUUID(), teamId, "设计成员", "拥有小组所有数据和功能权限，可以对小组内的资产进行管理。", 1,"all","w,d,v","all", userId, nowTime, userId, nowTime);
		CoeCooperationRoleModel role3 = new CoeCooperationRoleModel(UUIDGener.getUUID(), teamId, "浏览成员", "拥有小组内所有数据的浏览权限",2,"","","all", userId, nowTime, userId, nowTime);
		List<CoeCooperationRoleModel> list = new ArrayList<>();
		list.add(role1);
		list.add(role2);
		list.add(role3);
		return new CoeCooperationRoleDao().batchInsert(list);
	}
	
	/**
	 * 创建默认角色--新权限
	 * @param teamId
	 * @param userId
	 * @return
	 */
	public boolean createCooperationDefaultRoleNewPerm(String teamId,String userId){
		// Same three roles as createCooperationDefaultRole, except that the action string is
		// "createProcess,batch". These are the codes the new branch of
		// queryCooperationMemberActionPerm tests for.
		Timestamp nowTime = new Timestamp(System.currentTimeMillis());
		
		CoeCooperationRoleModel role1 = new CoeCooperationRoleModel(UUIDGener.getUUID(), teamId, "管理员", "拥有小组的管理权限，可以对小组信息和小组成员进行管理。", 0,"all","createProcess,batch", "all", userId, nowTime, userId, nowTime);
		CoeCooperationRoleModel role2 = new CoeCooperationRoleModel(UUIDGener.getUUID(), teamId, "设计成员", "拥有小组所有数据和功能权限，可以对小组内的资产进行管理。", 1,"all","createProcess,batch","all", userId, nowTime, userId, nowTime);
		CoeCooperationRoleModel role3 = new CoeCooperationRoleModel(UUIDGener.getUUID(), teamId, "浏览成员", "拥有小组内所有数据的浏览权限",2,"","","all", userId, nowTime, userId, nowTime);
		List<CoeCooperationRoleModel> list = new ArrayList<>();
		list.add(role1);
		list.add(role2);
		list.add(role3);
		return new CoeCooperationRoleDao().batchInsert(list);
	}
	
	/**
	 * 创建协作小组的多个角色
	 * @param list[role]
	 * @return boolean
	 */
	public boolean createCooperationRoles(List<CoeCooperationRoleModel> list) {
		return new CoeCooperationRoleDao().batchInsert(list);
	}
	
	/**
	 * 创建协作小组角色
	 * @param model
	 * @return boolean
	 */
	public boolean createCooperationRole(CoeCooperationRoleModel model) {
		int r = new CoeCooperationRoleDao().insert(model);
		// Success requires exactly one inserted row.
		return r == 1? true:false;
	}

	
	/**
	 * 更新协作小组角色
	 * @param model
	 * @return boolean
	 */
	public boolean updateCooperationRole(CoeCooperationRoleModel model) {
		int r = new CoeCooperationRoleDao().update(model);
		// Any positive count of updated rows counts as success.
		return r>0?true:false;
	}
	
	
	/**
	 * 根据协作小组对象，创建一个对应的小组记录
	 * @param model[team]
	 * @return boolean
	 */
	public boolean createCooperationTeam(CoeCooperationTeamModel model) {
		// A null model returns false without touching the database.
		if (null == model) {
			return false;
		}
		int r = new CoeCooperationTeamDao().insert(model);
		if (r > 0) {
			return true;
		}
		return false;
	}
	
	
	/**
	 * 更新协作小组,可以更新的有小组名字，分类，小组简介，小组logo，工作区
	 * @param teamId 小组id
	 * @param teamName 小组名字
	 * @param category 分类
	 * @param teamDesc 小组简介
	 * @param teamLogo 小组logo
	 * @param wsId 工作区ID
	 * @param updateUserId 更新人ID
	 * @return boolean
	 */
	public Boolean updateCooperationTeam(String teamId,String teamName,String category,String teamDesc,String teamLogo,String wsId,String updateUserId) {
		CoeCooperationTeamDao dao = new CoeCooperationTeamDao();
		
		return dao.updateCooperationTeam(teamId,teamName,category,teamDesc,teamLogo,wsId,updateUserId);		
	}
	
	/**
	 * 更新协作小组状态
	 * @param teamId 小组id
	 * @param status 小组状态  0执行  1归档
	 *  @return boolean
	 */
	public Boolean updateCooperationTeamStatus(String teamId,int status) {
		CoeCooperationTeamDao dao = new CoeCooperationTeamDao();
		
		// Status values other than 0 (running) and 1 (archived) are rejected before any update is
		// issued.
		if(status != 1 && status != 0) {
			return false;
		}
		
		return dao.updateCooperationTeamStatus(teamId,status);
		
	}
	
	/**
	 * 创建协作小组成员[新的组队]
	 * @param list
	 * @return boolean
	 */
	public boolean createCooperationMemebers(List<CoeCooperationMemberModel> list) {
		return new CoeCooperationMemberDao().batchInsert(list);
	}
	
	
	/**
	 *根据用户ID，所有加入的小组列表, 按先后顺序
	 * @param userId 用户id
	 * @param isOnlyRunTeam 是否仅含执行中的小组
	 * @param isOnlyRunWorkspace 是否仅含执行中工作区
	 * @return list
	 */
	public List<CoeCooperationTeamModel> queryJoindTeamList(String userId,boolean isOnlyRunTeam,boolean isOnlyRunWorkspace){
		List<CoeCooperationTeamModel> result = new ArrayList<>();
		CoeCooperationMemberDao memberDao = new CoeCooperationMemberDao();
		List<String> teamIdList = memberDao.queryTeamListByUser(userId);
		// Loads each team the user belongs to, then applies two optional filters. isOnlyRunTeam
		// excludes only status 1, so any status other than 1 passes; the isRun overload of
		// queryCooperationTeamById instead requires exactly 0. isOnlyRunWorkspace keeps teams
		// whose workspace PAL reports as active. Team IDs that no longer resolve to a team are
		// skipped.
		if (teamIdList.size() > 0) {//查询小组列表
			for (String teamId : teamIdList) {
				CoeCooperationTeamModel teamModel = queryCooperationTeamById(teamId);
				if(null != teamModel) {
					if ((!isOnlyRunTeam || (isOnlyRunTeam && 1 != teamModel.getTeamStatus())) 
							&& (!isOnlyRunWorkspace || (isOnlyRunWorkspace && PALRepositoryQueryAPIManager.getInstance().isActiveWorkSpace(teamModel.getWsId())))) {
						result.add(teamModel);
					}
				}
			}
		}
		
		
		// The result is ordered by creation time, oldest first, regardless of the order of the
		// member records.
		Collections.sort(result,(t1,t2) -> t1.getCreateTime().compareTo(t2.getCreateTime()));
		
		return result;
	}
	
	/**
	 * 移除小组中指定角色类型的所有成员
	 * @param teamId
	 * @param roleType
	 */
	public void removeCooperationMemebers(String teamId,int roleType) {
		// Expects at least one role of the given type in the team. Only the members of the first
		// such role are removed.
		CoeCooperationRoleModel role = queryCooperationRoleByType(teamId,roleType).get(0);
		new CoeCooperationMemberDao().remove(teamId,role.getId());
	}
	
	/**
	 * 移除隐藏角色对象
	 * @param teamId
	 * @param userid
	 */
	public void removeCooperationMemebersHideRole(String teamId,String userid) {
		CoeCooperationRoleDao roleDao = new CoeCooperationRoleDao();
		// The hidden role is looked up with the user ID. Only the role record is deleted here,
		// while removeCooperationHideRole also deletes the role's permissions first.
		CoeCooperationRoleModel hideRole = roleDao.getCooperationHideRoleByRoleName(teamId,userid);
		if(null != hideRole) {
			roleDao.remove(teamId,hideRole.getId());
		}
		
	}
	
	/**
	 * 根据小组id移除对应角色的所有成员
	 * @param teamId
	 * @param roleId
	 */
	public void removeCooperationMemebers(String teamId,String roleId) {
		new CoeCooperationMemberDao().remove(teamId,roleId);
	}
	
	/**
	 * 移除指定小组成员
	 * @param teamId
	 * @param userId
	 */
	public void removeCooperationMemeber(String teamId,String userId) {
		new CoeCooperationMemberDao().removeUserByTeam(teamId,userId);
	}
	
	
	
	
	/**
	 * 小组工序、作业ID列表
	 * @param list
	 * @return boolean
	 */
	public boolean createCooperationTeamPerms(List<CoeCooperationTeamPermModel> list) {
		return new CoeCooperationTeamPermDao().batchInsert(list);
	}
	
	
	/**
	 * 删除小组工序、作业
	 * @param teamId
	 */
	public void removeCooperationTeamPerms(String teamId) {
		new CoeCooperationTeamPermDao().removeByTeam(teamId);
	}
	
	
	/**
	 * 解散指定工作区下的所有小组
	 * @param wsId
	 */
	public void removeAllCooperationByWsId(String wsId) {
		List<CoeCooperationTeamModel> list = new CoeCooperationTeamDao().getListByWsId(wsId);
		for (CoeCooperationTeamModel team : list) {
			removeAllCooperationByTeamId(team.getId());
		}
	}
	/**
	 * 解散指定团队
	 * @param teamId
	 */
	public void removeAllCooperationByTeamId(String teamId) {
		// Deletes in dependency order: role permissions, roles, members and team permissions go
		// before the team record itself, so no child rows are left pointing at a deleted team.
		new CoeCooperationRolePermDao().removeByTeam(teamId);
		new CoeCooperationRoleDao().removeByTeam(teamId);
		new CoeCooperationMemberDao().removeByTeam(teamId);
		new CoeCooperationTeamPermDao().removeByTeam(teamId);
		new CoeCooperationTeamDao().removeByTeam(teamId);
	}

	
	/**
	 * 删除所有团队信息
	 */
	public void removeAllCooperation() {
		// Clears every cooperation table in the same order as removeAllCooperationByTeamId.
		new CoeCooperationRolePermDao().removeAll();
		new CoeCooperationRoleDao().removeAll();
		new CoeCooperationMemberDao().removeAll();
		new CoeCooperationTeamPermDao().removeAll();
		new CoeCooperationTeamDao().removeAll();
	}
	
	/**
	 * 根据小组id和用户id,获取该用户数据操作权限的工序/作业ID列表
	 * @param teamId
	 * @param userId
	 * @return
	 */
	public List<String> queryCooperationRoleDataPermByTeamUser(String teamId,String userId){
		return queryCooperationRoleDataPermByTeamUser(teamId, userId, false);
	}
	
	/**
	 * 根据小组id和用户id,获取该用户数据操作权限的工序/作业ID列表
	 * @param teamId
	 * @param userId
	 * @param isValidPermData 是否过滤无效的权限数据id, 无效是指工序或作业已不存在的
	 * @return
	 */
	public List<String> queryCooperationRoleDataPermByTeamUser(String teamId,String userId, boolean isValidPermData){
		
		// A user who is not a member gets an empty list. A role whose data permission is "all"
		// gets the team's whole permission list. Otherwise the result is the team list filtered to
		// versions the role also holds, kept in team-list order. Example: team [v1, v2, v3] and
		// role [v3, v1] give [v1, v3]; with validation on, v3 is dropped if PALRepositoryCache has
		// no model for it.
		CoeCooperationMemberModel memberModel = new CoeCooperationMemberDao().getModelByTeamUser(teamId, userId);
		if (memberModel != null) {
			List<String> teamPermVerList = queryCooperationTeamPermVerIds(teamId);
			String roleId = memberModel.getRoleId();
			CoeCooperationRoleModel roleModel = new CoeCooperationRoleDao().getInstance(roleId);
			// The "all" path returns the team list unfiltered, so isValidPermData has no effect
			// for such roles.
			if ("all".equals(roleModel.getDataPerm())) {//有全部权限
				return teamPermVerList;
			}
			
			List<String> rolePermList = new CoeCooperationRolePermDao().getRolePermListByRole(teamId, roleId);
			List<String> result = new ArrayList<>();
			
			// A role with no permission rows produces an empty result even if the team has
			// versions.
			if (rolePermList.size() > 0) {
				for (String teamPermVer : teamPermVerList) {
					if (rolePermList.contains(teamPermVer)) {
						// 判断工序或者作业是否存在，不存在则不返回
						if (isValidPermData) {
							List<PALRepositoryModel> verModels = PALRepositoryCache.getByVersionId(teamPermVer);
							if (verModels != null && verModels.size() > 0) {
								result.add(teamPermVer);
							}
							
						} else {
							result.add(teamPermVer);
						}
					}
					
				}
			}
			
			return result;
		} else {
			return new ArrayList<>();
		}

	}
	
	
	/**
	 * Grants one model version to a team and, optionally, to the calling user's role. Existing
	 * rows are checked first so the same version is not inserted twice. The cache is refreshed at
	 * the end, and the method returns true in every case that completes.
	 */
	public boolean addRepositoryToTeamAndRolePerm(UserContext uc, String teamId, String palVersionId, boolean addToTeamPerm, boolean addToRolePerm) {
		String userId = uc.getUID();
		if (addToTeamPerm) {
			List<String> teamPermList = queryCooperationTeamPermVerIds(teamId);
			if(!teamPermList.contains(palVersionId)) {
				CoeCooperationTeamPermModel teamPerm = new CoeCooperationTeamPermModel(UUIDGener.getUUID(), teamId, palVersionId);
				new CoeCooperationTeamPermDao().insert(teamPerm);
			}
			
		}
		
		if (addToRolePerm) {
			// 查找该用户的角色  以前是以角色作为权限控制,老的权限也要保持下，所以这里还会往roleperm里插入
			// 判断是老的版本-还是新的版本，
			boolean isOlderVersion = SDK.getAppAPI().getPropertyBooleanValue("com.evvalio.apps.coe.pal", "IsOlderVersion", true);
			if (isOlderVersion) {
				// Old mode writes the permission to the user's regular member role, which requires
				// the user to be a member of the team.
				CoeCooperationMemberModel memberModel = new CoeCooperationMemberDao().getModelByTeamUser(teamId, userId);
				String roleId = memberModel.getRoleId();
				CoeCooperationRoleModel roleModel = new CoeCooperationRoleDao().getInstance(roleId);
				if (!"all".equals(roleModel.getDataPerm())) {//有全部权限不需要写入自己角色的权限
					List<String> rolePermList = new CoeCooperationRolePermDao().getRolePermListByRole(teamId, roleId);
					if(!rolePermList.contains(palVersionId)) {
						CoeCooperationRolePermModel rolePerm = new CoeCooperationRolePermModel(UUIDGener.getUUID(), teamId, roleId, palVersionId);
						new CoeCooperationRolePermDao().insert(rolePerm);
					}
				}
				
			} else {
				
				// New mode writes to the user's hidden role (looked up by user ID) and stores
				// "w,d,v" as the action codes for this one version.
				CoeCooperationRoleModel hideRole = new CoeCooperationRoleDao().getCooperationHideRoleByRoleName(teamId, userId);
				if (!"all".equals(hideRole.getDataPerm())) {//有全部权限不需要写入自己角色的权限
					List<String> rolePermList = new CoeCooperationRolePermDao().getRolePermListByRole(teamId, hideRole.getId());
					if(!rolePermList.contains(palVersionId)) {
						CoeCooperationRolePermModel rolePerm = new CoeCooperationRolePermModel(UUIDGener.getUUID(), teamId, hideRole.getId(), palVersionId,"w,d,v");
						new CoeCooperationRolePermDao().insert(rolePerm);
					}
				}
				
			}
			
			
			
		}
		
		// Runs even when both flags are false, so calling with no additions still refreshes the
		// team's cache entry.
		CooperationCache.updateTeamInfo(teamId);
		
		return true;
	}
	
	
		
	
	/**
	 * 获取用户角色
	 * @param teamId
	 * @param userId
	 * @return
	 */
	public CoeCooperationRoleModel queryCooperationRoleByUser(String teamId,String userId) {
		return new CoeCooperationRoleDao().getCooperationRoleByUser(teamId, userId);
	}
	
	
	
	/**
	 * 获取角色对象
	 * @param roleId
	 * @return
	 */
	public CoeCooperationRoleModel queryCooperationRole(String roleId) {
		return new CoeCooperationRoleDao().getInstance(roleId);
	}
	
	
	/**
	 * 根据小组ID获取角色列表
	 * @param teamId
	 * @return
	 */
	public List<CoeCooperationRoleModel> queryCooperationRoleList(String teamId){
		List<CoeCooperationRoleModel> list = new CoeCooperationRoleDao().getCooperationRoleByTeam(teamId);
		// Orders roles by type (0 manager, 1 design, 2 browse), then by creation time. Example:
		// types [2, 0, 1] come back as [0, 1, 2], and two type-1 roles appear oldest first.
		Collections.sort(list, (r1,r2) ->{
			int index = r1.getRoleType() - r2.getRoleType();
			if (index != 0) {
				return index;
			}
			
			return r1.getCreateTime().compareTo(r2.getCreateTime());
		});
		
		return list;
	}
	
	/**
	 * 更新用户-->角色对应关系
	 * @param teamId
	 * @param userId
	 * @param roleId
	 * @param updateUser
	 */
	public boolean updateCooperationUserRole(String teamId,String userId,String roleId,String updateUser) {
		CoeCooperationMemberDao dao = new CoeCooperationMemberDao();
		return dao.updateCooperationUserRole(teamId,userId,roleId,updateUser);	
	}
	
	
	/**
	 * 根据协作小组角色ID，获得数据权限列表
	 * @param teamId
	 * @param roleId
	 * @return
	 */
	public List<String> queryCooperationRoleDataPerms(String teamId,String roleId){
		return new CoeCooperationRolePermDao().getRolePermListByRole(teamId, roleId);
	}
	
	/**
	 * 根据协作小组角色ID，获得数据权限列表
	 * @param teamId
	 * @param roleId
	 * @return
	 */
	public List<CoeCooperationRolePermModel> queryCooperationRoleDataPermList(String teamId,String roleId){
		return new CoeCooperationRolePermDao().getRolePermByTeamIdAndRoleId(teamId, roleId);
	}
	
	
	/**
	 * 协作小组角色数据权限表中，创建指定角色的数据权限列表
	 * @param list
	 * @return boolean
	 */
	public boolean createCooperationRolePerms(List<CoeCooperationRolePermModel> list) {
		return new CoeCooperationRolePermDao().batchInsert(list);
	}
	
	public void removeCooperationRole(String teamId,String roleId) {
		// The role's permission rows are deleted before the role record, as in
		// removeCooperationHideRole.
		removeCooperationRolePerms(teamId,roleId);
		new CoeCooperationRoleDao().remove(teamId,roleId);
	}
	
	/**
	 * 移除隐藏角色
	 * @param teamId
	 * @param roleName
	 */
	@SuppressWarnings("unused")
	public void removeCooperationHideRole(String teamId,String roleName) {
		CoeCooperationRoleDao roleDao = new CoeCooperationRoleDao();
		// The value passed as roleName goes to the same lookup that other methods call with a user
		// ID. A missing hidden role ends the method without any deletion.
		CoeCooperationRoleModel deletedRole = roleDao.getCooperationHideRoleByRoleName(teamId,roleName);
		if(deletedRole == null) {
			return;
		}
		removeCooperationRolePerms(teamId,deletedRole.getId());
		roleDao.remove(teamId,deletedRole.getId());
	}
	
	public void removeCooperationRolePerms(String teamId,String roleId) {
		new CoeCooperationRolePermDao().removeByRole(teamId,roleId);
	}
		
	
	/**
	 * 根据用户所在的小组，查询对应的的权限
	 * @param teamId
	 * @param userId
	 * @param ro
	 */
	@SuppressWarnings("deprecation")
	public void queryCooperationMemberActionPerm(String teamId,String userId, ResponseObject ro) {
		
		// Writes permission flags into ro. The flags default to true and are replaced by cache
		// lookups only when a team ID is given and the cooperation app is active. The visible-data
		// count is computed from the cache regardless of that check.
		boolean isOlderVersion = SDK.getAppAPI().getPropertyBooleanValue("com.evvalio.apps.coe.pal", "IsOlderVersion", true);
		// 以前的版本-------------------------
		if (isOlderVersion) {
			boolean havingWritePerm = true;
			boolean havingRemovePerm= true;
			boolean havingVersionManagePerm = true;
			int validUserPermDataCount = 0;
			
			if (!UtilString.isEmpty(teamId) && isInstall()) {
				Set<String> userOperatePermission = CooperationCache.getUserOperatePermission(teamId, userId);
				havingWritePerm = userOperatePermission.contains("w");
				havingRemovePerm = userOperatePermission.contains("d");
				havingVersionManagePerm = userOperatePermission.contains("v");
			}
			
			ro.put("isOlderVersion", isOlderVersion);
			ro.put("havingWritePerm", havingWritePerm);
			ro.put("havingRemovePerm", havingRemovePerm);
			ro.put("havingVersionManagePerm", havingVersionManagePerm);
			
			Set<String> permDataVerIdList = CooperationCache.getUserDataVisitablePermission(teamId, userId,true);
			// A null set from the cache is reported as a count of 0.
			validUserPermDataCount = null != permDataVerIdList ? permDataVerIdList.size():0;
			ro.put("validUserPermDataCount", validUserPermDataCount);
		} else {// 新版本---------------------------------------
			// New mode reports the creation and batch flags ("createProcess" and "batch") in place
			// of the w/d/v flags.
			boolean havingCreatePerm = true;
			boolean havingBatchPerm = true;
			int validUserPermDataCount = 0;
			
			if (!UtilString.isEmpty(teamId) && isInstall()) {
				Set<String> userOperatePermission = CooperationCache.getUserOperatePermission(teamId, userId);
				havingCreatePerm = userOperatePermission.contains("createProcess");
				havingBatchPerm = userOperatePermission.contains("batch");
			}
			
			ro.put("isOlderVersion", isOlderVersion);
			ro.put("havingCreatePerm", havingCreatePerm);
			ro.put("havingBatchPerm", havingBatchPerm);

			Set<String> dataVisitablePermission = CooperationCache.getUserDataVisitablePermission(teamId, userId,true);
			validUserPermDataCount = null != dataVisitablePermission ? dataVisitablePermission.size():0;
			ro.put("validUserPermDataCount", validUserPermDataCount);
		
		}
	}
	
	/**
	 * 根据用户所在的小组，查询对应作业的权限
	 * @param teamId
	 * @param userId
	 * @param versionId
	 * @param ro
	 */
	public void queryCooperationFileActionPerm(String teamId,String userId, String versionId, ResponseObject ro) {
		
		// In old mode nothing at all is written to ro. Callers must not expect any of the keys
		// below in that case.
		boolean isOlderVersion = SDK.getAppAPI().getPropertyBooleanValue("com.evvalio.apps.coe.pal", "IsOlderVersion", true);
		// 以前的版本-------------------------
		if (isOlderVersion) {
			return;
		}

		boolean havingWritePerm = true;
		boolean havingRemovePerm= true;
		boolean havingVersionManagePerm = true;
		int validUserPermDataCount = 0;
		
		if (StringUtils.isNotEmpty(teamId) && isInstall()) {
			// Reads the operation codes the user holds on this particular version, rather than the
			// team-wide action permissions used by queryCooperationMemberActionPerm.
			Set<String> userOperatePermission = CooperationCache.getUserDataOperatePermission(teamId, userId, versionId);
			havingWritePerm = userOperatePermission.contains("w");
			havingRemovePerm = userOperatePermission.contains("d");
			havingVersionManagePerm = userOperatePermission.contains("v");
		}
		
		ro.put("isOlderVersion", isOlderVersion);
		ro.put("havingWritePerm", havingWritePerm);
		ro.put("havingRemovePerm", havingRemovePerm);
		ro.put("havingVersionManagePerm", havingVersionManagePerm);
		
	}
	
	/**用户所在的角色校检指定权限
	 * 
	 * @param teamId
	 * @param userId
	 * @param actionType
	 * @return
	 */
	private boolean compareRoleActionPerm(String teamId,String userId,String actionType){
		// Tests the role's comma-separated action string with a plain substring check, not a
		// split. Example: "w,d,v" contains "d". A missing role or a null action string gives
		// false.
		CoeCooperationRoleModel role = queryCooperationRoleByUser(teamId, userId);
		if (role!= null && role.getActionPerm() != null){
			return role.getActionPerm().contains(actionType);
		}
		return false;
	}
	
	/**
	 * 判断是否有修改权限
	 * @param teamId
	 * @param userId
	 * @return
	 */
	public boolean havingWritePerm(String teamId,String userId ){
		return compareRoleActionPerm(teamId, userId, "w");
	}
	
	/**
	 * 判断是否有删除权限
	 * @param teamId
	 * @param userId
	 * @return
	 */
	public boolean havingRemovePerm(String teamId,String userId) {
		return compareRoleActionPerm(teamId, userId, "d");
	}
	
	/**
	 * 判断是否有版本管理权限
	 * @param teamId
	 * @param userId
	 * @return
	 */
	public boolean havingVersionManagePerm(String teamId,String userId) {
		return compareRoleActionPerm(teamId, userId, "v");
	}
	
	
	/**
	 * 查询用户在小组中所拥有的应用权限
	 * @param teamId
	 * @param userId
	 * @return
	 */
	public Set<String> queryAppPerm(String teamId,String userId){
		// Not a member gives an empty set. A role whose app permission is not "all" yields its
		// comma-split values; a null value is treated as "", which splits into a set holding one
		// empty string. For "all", the cooperation app's listApps ASLP service is called and the
		// "id" of each returned app is collected.
		CoeCooperationRoleModel role = queryCooperationRoleByUser(teamId, userId);
		if (role != null) {
			String appPerm = role.getAppPerm();
			if (appPerm == null) {
				appPerm = "";
			}
			if (!"all".equals(appPerm)) {
				return new HashSet<>(Arrays.asList(appPerm.split(",")));
			}
		
			String sourceAppId = "com.evvalio.apps.coe.pal";
			String aslp = "aslp://com.evvalio.apps.coe.pal.cooperation/listApps";
			Map<String, Object> params = new HashMap<>();
			AppAPI appAPI = SDK.getAppAPI();
			// The call runs in the context of the PAL app and passes an empty parameter map.
			ResponseObject ro = appAPI.callASLP(appAPI.getAppContext(sourceAppId), aslp, (Map) params);
			if (ro.isOk()) {
				JSONArray appArr = (JSONArray) ((Map) ro.getData()).get("apps");
				Set<String> result = new HashSet<>();
				for (int i = 0; i < appArr.size(); i++) {
					result.add(appArr.getJSONObject(i).getString("id"));
				}
				
				return result;
			}
			// A failed ASLP response is logged as a warning, and the method returns an empty set
			// below.
			SDK.getLogAPI().consoleWarn(ro.toString());
			
		}
		
		
		return new HashSet<>();
	}
	
	/**
	 * 移除工序作业相关权限信息
	 * @param palVerId
	 */
	public void removeCooperationDataPerm(String palVerId){
		// Removes every role and team permission row that refers to the given version, across all
		// teams.
		new CoeCooperationRolePermDao().removeByPalVersionId(palVerId);
		new CoeCooperationTeamPermDao().removeByPalVersionId(palVerId);
	}
	
	/**
	 * 当前登录用户是否有工作区、工序权限
	 * 
	 * @param uuid 文件id
	 * @return
	 */
	public boolean hasRepositoryPermision(String uuid){
		//首先判定该用户是否为工作区的管理员.
		PALRepositoryModel plModel = CoeProcessLevelDaoFacotory.createCoeProcessLevel().getInstance(uuid);
		// An unknown file ID is denied immediately. Otherwise the current request user is allowed
		// if they administer the file's workspace while it is in use (isUse 1), or if any of their
		// teams grants the file's version.
		if(null == plModel) {
			return false;
		}
		String wsId = plModel.getWsId();
		CoeWorkSpaceModel workSpaceModel = CoeWorkSpaceDaoFactory.createCoeWorkSpace().getAllModel(wsId);
		String uid = DispatcherRequest.getUserContext().getUID();
		if(null != workSpaceModel && workSpaceModel.getIsUse() == 1) {
			// This throws if the workspace has a null admin value. wsAdmin is split into separate
			// user IDs, which must equal the user ID exactly.
			if(Arrays.asList(workSpaceModel.getWsAdmin().trim().split("[,;\\s]+")).contains(uid)) {
				return true;
			}
		}
		
		//获取该用户加入的小组.并且判断是否有工作区，工序的权限.
		List<CoeCooperationTeamModel> teamModels = queryJoindTeamList(uid, true, true);
		
		for (CoeCooperationTeamModel teamModel : teamModels) {
			String teamId = teamModel.getId();
			// false skips the existence check on versions, which is enough for a membership test
			// on one version.
			Set<String> list = CooperationCache.getUserDataVisitablePermission(teamId, uid,false);
			if(list.contains(plModel.getVersionId())) {
				return true;
			}
		}
		
		return false;
		
	}
	
	
	/**
	 * Builds one TeamInfo per team through getTeamInfo, which issues several queries per team.
	 */
	public List<TeamInfo> getAllTeamInfo() {
		List<TeamInfo> list = new ArrayList<>();
		List<CoeCooperationTeamModel> allTeam = new CoeCooperationTeamDao().getAllTeam();
		for (CoeCooperationTeamModel teamModel : allTeam) {
			TeamInfo teamInfo = getTeamInfo(teamModel.getId());
			list.add(teamInfo);
		}
		return list;
	}
	
	public TeamInfo getTeamInfo(String teamId) {
		TeamInfo teamInfo = new TeamInfo();
		
		// An empty team ID returns a TeamInfo with no team ID, users or versions filled in.
		if (StringUtils.isEmpty(teamId)) {
			return teamInfo;
		}
		
		teamInfo.setTeamId(teamId);
		
		// 每个团队中，用户的权限
		List<UserInfo> userInfos = getUserInfoByTeamId(teamId);
		teamInfo.setUsers(userInfos);
		
		// The team's granted version IDs are appended to the TeamInfo's own version list.
		List<String> permVerIds = new CoeCooperationTeamPermDao().getCooperationTeamPermVerIds(teamId);
		teamInfo.getVersionIds().addAll(permVerIds);
		return teamInfo;
	}
	
	/**
	 * 获取团队中所有成员的权限信息
	 * @param teamId
	 * @return
	 */
	public List<UserInfo> getUserInfoByTeamId(String teamId) {
		// Groups member rows by user, since one user may hold several rows with different roles.
		// Each user's hidden role, if any, is added to their role list. The per-user permissions
		// are then merged across all of those roles.
		List<UserInfo> list = new ArrayList<>();
		Map<String, UserInfo> userMap = new HashMap<>();
		List<CoeCooperationMemberModel> memberModels = new CoeCooperationMemberDao()
				.queryUserListByTeam(teamId);

		for (CoeCooperationMemberModel memberModel : memberModels) {
			// 成员对应的用户
			UserInfo userInfo = userMap.get(memberModel.getUserId());
			// The first row for a user creates the UserInfo; later rows only add their role ID.
			if (null == userInfo) {
				userInfo = new UserInfo();
				userInfo.setUserid(memberModel.getUserId());
				userInfo.getRoleIds().add(memberModel.getRoleId());
			} else {
				userInfo.getRoleIds().add(memberModel.getRoleId());
			}

			// 获取隐藏角色
			CoeCooperationRoleModel hideRole = new CoeCooperationRoleDao()
					.getCooperationHideRoleByRoleName(teamId,
							memberModel.getUserId());
			// The hidden role is looked up again for each row, and the contains check keeps its ID
			// from being added twice for a user with several rows.
			if (null != hideRole
					&& !userInfo.getRoleIds().contains(hideRole.getId())) {
				userInfo.getRoleIds().add(hideRole.getId());
			}
			userMap.put(memberModel.getUserId(), userInfo);
		}

		// 用户对应的角色赋权限
		for (UserInfo userInfo : userMap.values()) {
			
			// 该用户所有角色
			List<String> roleIds = userInfo.getRoleIds();
			
			// APP权限
			Set<String> appPerm = getAppPerm(roleIds);
			userInfo.setAppPermission(appPerm);

			// 操作action权限
			Set<String> actionPerm = getActionPerm(roleIds);
			userInfo.setOperatePermission(actionPerm);

			// 是否有所有工序/作业权限
			boolean allDataPerm = isAllDataPerm(roleIds);
			userInfo.setIsAllDataPermission(allDataPerm);

			// The data permission map is built only when no role grants "all"; otherwise it is
			// left unset on the UserInfo.
			if (!allDataPerm) {
				Map<String, Set<String>> dataPerm = getDataPerm(teamId, roleIds);
				userInfo.setDataPermission(dataPerm);
			}
		}
		
		list.addAll(userMap.values());

		return list;
	}

	/**
	 * 用户在小组中有数据（查看）权限的模型版本ID
	 * @param isValidPermData 为true时只返回仍存在的模型
	 */
	public Set<String> getUserDataPermission(String teamId, String userId, boolean isValidPermData) {
		// Delegates to the cache, so the result reflects the last updateTeamInfo for the team
		// rather than a fresh database read.
		return CooperationCache.getUserDataVisitablePermission(teamId, userId, isValidPermData);
	}

	/**
	 * 在上级文件夹下新建了模型（如迁移导入）：有上级文件夹权限的小组，及小组中有上级文件夹权限的角色，
	 * 以相同的操作权限获得新模型版本的权限
	 * @param source 来源（记入日志）
	 */
	public void updateCooperationTeamAndRolePerm(UserContext uc, String source, String parentId, String palVersionId) {
		// The parent is read from the repository cache; if it is not cached, nothing is granted.
		PALRepositoryModel parent = (PALRepositoryModel) PALRepositoryCache.getCache().get(parentId);
		if (parent == null) {
			return;
		}
		// Scans every team. Each team that holds the parent version but not yet the new version
		// gains a team permission for the new version. Each of its roles holding the parent also
		// gains a role permission with the same action codes. The team's cache entry is then
		// refreshed and the grant is logged.
		for (CoeCooperationTeamModel team : new CoeCooperationTeamDao().getAllTeam()) {
			String teamId = team.getId();
			List<String> teamPermList = queryCooperationTeamPermVerIds(teamId);
			// Skipping teams that already hold the new version keeps repeated calls from inserting
			// duplicate rows.
			if (!teamPermList.contains(parent.getVersionId()) || teamPermList.contains(palVersionId)) {
				continue;
			}
			new CoeCooperationTeamPermDao().insert(new CoeCooperationTeamPermModel(UUIDGener.getUUID(), teamId, palVersionId));
			// Example: if role A holds the parent with "w,v" and role B does not, only A gets a
			// new row, also with "w,v".
			for (CoeCooperationRoleModel role : queryCooperationRoleList(teamId)) {
				for (CoeCooperationRolePermModel rolePerm : queryCooperationRoleDataPermList(teamId, role.getId())) {
					if (parent.getVersionId().equals(rolePerm.getPalVersionId())) {
						new CoeCooperationRolePermDao().insert(new CoeCooperationRolePermModel(UUIDGener.getUUID(), teamId, role.getId(), palVersionId, rolePerm.getActionPerm()));
						// Only the first matching permission row of a role is copied, so each role
						// gains at most one row for the new version.
						break;
					}
				}
			}
			CooperationCache.updateTeamInfo(teamId);
			SDK.getLogAPI().consoleInfo("[" + source + "][" + uc.getUID() + "]小组[" + team.getTeamName() + "]获得模型版本[" + palVersionId + "]的权限");
		}
	}

	/**
	 * Unions the comma-split app permission strings of all given roles, skipping role IDs that no
	 * longer resolve to a role.
	 */
	private Set<String> getAppPerm(List<String> roleIds) {
		Set<String> set = new HashSet<>();
		
		for (String roleId : roleIds) {
			CoeCooperationRoleModel roleModel = (CoeCooperationRoleModel) new CoeCooperationRoleDao().queryById(roleId);
			if (null == roleModel) {
				continue;
			}
			// A role value of "all" is stored as the literal element "all", unlike queryAppPerm,
			// which expands it to the listed apps.
			List<String> appPerm = Arrays.stream(roleModel.getAppPerm().split(",")).collect(Collectors.toList());
			set.addAll(appPerm);
		}
		
		return set;
	}

	/**
	 * Unions the roles' action codes. Example: roles with "w,d" and "v" give {w, d, v}.
	 */
	private Set<String> getActionPerm(List<String> roleIds) {
		Set<String> set = new HashSet<>();
		
		for (String roleId : roleIds) {
			CoeCooperationRoleModel roleModel = (CoeCooperationRoleModel) new CoeCooperationRoleDao().queryById(roleId);
			if (null == roleModel) {
				continue;
			}
			List<String> actionPermList = Arrays.stream(roleModel.getActionPerm().split(",")).collect(Collectors.toList());  
			set.addAll(actionPermList);
		}
		
		return set;
	}
	/**
	 * True as soon as any resolvable role has data permission "all"; unresolved role IDs are
	 * ignored.
	 */
	private boolean isAllDataPerm(List<String> roleIds) {
		for (String roleId : roleIds) {
			CoeCooperationRoleModel roleModel = (CoeCooperationRoleModel) new CoeCooperationRoleDao().queryById(roleId);
			if (null == roleModel) {
				continue;
			}
			if (roleModel.getDataPerm().equals("all")) {
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Maps each version ID to the union of action codes that any of the roles holds on it.
	 * Example: role A grants v1 "w" and role B grants v1 "d,v", giving v1 -> {w, d, v}.
	 */
	private Map<String, Set<String>> getDataPerm(String teamId, List<String> roleIds) {
		Map<String, Set<String>> map = new HashMap<>();
		
		for (String roleId : roleIds) {
			CoeCooperationRoleModel roleModel = (CoeCooperationRoleModel) new CoeCooperationRoleDao().queryById(roleId);
			if (null == roleModel) {
				continue;
			}
			List<CoeCooperationRolePermModel> rolePerms = new CoeCooperationRolePermDao().getRolePermByTeamIdAndRoleId(teamId, roleId);
			for (CoeCooperationRolePermModel rolePerm : rolePerms) {
				Set<String> dataPerm = map.get(rolePerm.getPalVersionId());
				if (null == dataPerm) {
					dataPerm = new HashSet<>();
				}
				
				// A row with an empty action string still puts its version in the map, paired with
				// an empty set.
				if (StringUtils.isNotEmpty(rolePerm.getActionPerm())) {
					dataPerm.addAll(Arrays.asList(rolePerm.getActionPerm().split(",").clone()));
				}
				map.put(rolePerm.getPalVersionId(), dataPerm);
			}
			
		}

		return map;
	}
	
}
