/*
 * Serves as the single entry point for cooperation-team data. It wraps the team, member, role,
 * role-permission and team-permission DAOs, building a fresh DAO on each call so that no state is
 * shared between calls, and adds the rules that tie those tables together. A member's access to
 * repository versions is the intersection of the versions the team opens and the versions the
 * member's role grants, unless the role's data permission is "all", in which case the team's whole
 * list is returned. Action rights come from the letters w, d and v in a role's action string. Bulk
 * deletions always remove role permissions, roles, members and team permissions before the team
 * rows themselves.
 */
package com.evvalio.apps.coe.pal.cooperation;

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
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 协同小组的API管理类
 */
public class CoeCooperationAPIManager {
    
    /**
     * Eagerly built singleton; the instance holds no fields of its own, so concurrent callers
     * share nothing but the DAOs' backing store.
     */
    private static CoeCooperationAPIManager instance = new CoeCooperationAPIManager();
    
    private CoeCooperationAPIManager() {
    }
    
    public static CoeCooperationAPIManager getInstance() {
        return instance;
    }
    
    /**
     * 协同小组应用是否已启用
     * @return
     */
    public boolean isInstall() {
        // queryCooperationMemberActionPerm uses this check to skip role lookups when the
        // cooperation app is not active.
        return SDK.getAppAPI().isActive("com.evvalio.apps.coe.pal.cooperation");
    }
    
    /**
     * 同步PAL相关的数据到协同小组的成员表中，以PAL用户（PAL用户和协同小组ID无关）为标准<br>
     * <li>如果协同小组成员存在并且在当前的PAL用户中不存在，则从协同小组成员表中删除
     */
    public void syncCooperationMemberFromPal() {
        // 获取当前的协同小组的所有成员，不和小组ID关联，直接在成员表中按照用户不重复的获取成员
        CoeCooperationMemberDao memberDao = new CoeCooperationMemberDao();
        List<CoeCooperationMemberModel> memberModels = memberDao.getAllUserList();
        
        // 获取协同小组的成员的用户ID
        Set<String> coopUserIds = new HashSet<String>();
        CoeCooperationMemberModel memberModel;
        for (int i = 0; i < memberModels.size(); i++) {
            memberModel = memberModels.get(i);
            coopUserIds.add(memberModel.getUserId());
        }
        
        // 只有协同小组的用户在小组中存在的时候才进行同步操作
        if (!coopUserIds.isEmpty()) {
            // The PAL user list is fetched only when the member table has users, so an empty
            // member table costs no user query.
            List<CoeUserModel> coeUserModels = new CoeUser().getCoeUsers();
            Set<String> userIds = new HashSet<String>();
            for (CoeUserModel user : coeUserModels) {
                userIds.add(user.getUserId());
            }
            
            // Sync only removes members and never adds them; e.g. members {u1,u2} against PAL
            // users {u1,u3} removes u2 and leaves u3 outside every team.
            for (String userId : coopUserIds) {
                if (!userIds.contains(userId)) {
                    // Called with the user ID alone, with no team ID, so the removal is keyed only
                    // by user.
                    memberDao.remove(userId);
                    SDK.getLogAPI().consoleInfo("[" + SDK.getAppAPI().getAppContext("com.evvalio.apps.coe.pal").getNameI18N()
                            + "][删除]同步PAL用户，同步PAL用户至PAL小组成员，删除在PAL小组中存在但是不在PAL用户中存在的成员[" + userId + "]");
                }
            }
        }
        
    }

    /**
     * 获取协同小组模型，包括停用的协同小组
     * @param teamId
     * @return
     */
    public CoeCooperationTeamModel queryCooperationTeamById(String teamId) {
        // No status filter is applied here, so stopped teams are returned as well.
        CoeCooperationTeamDao dao = new CoeCooperationTeamDao();
        return dao.getInstance(teamId);
    }
    
    /**
     * 获取协同小组模型，可以设置获取运行中的或者获取全部（包括停止的）<br>
     * @param teamId 小组ID
     * @param isRun true获取运行中，false获取的时候包括运行中和停用中的小组
     * @return
     */
    public CoeCooperationTeamModel queryCooperationTeamById(String teamId, boolean isRun) {
        CoeCooperationTeamModel model = new CoeCooperationTeamDao().getInstance(teamId);
        // Status 0 means running; with isRun true, a team with any other status yields null, and a
        // missing team yields null in both modes.
        if (model != null && isRun) {
            // 是否使用中
            return (0 == model.getTeamStatus()) ? model : null;
        } else {
            return model;
        }
    }
    
    /**
     * 获取协同小组的分类列表<br>
     * 用于筛选协同小组
     */
    public List<String> queryCooperationCategoryList() {
        CoeCooperationTeamDao dao = new CoeCooperationTeamDao();
        return dao.getCategoryList();
    }
    
    /**
     * 获取协同小组的成员列表
     * @param teamId
     * @return
     */
    public List<CoeCooperationMemberModel> queryCooperationTeamMemberList(String teamId) {
        CoeCooperationMemberDao dao = new CoeCooperationMemberDao();
        return dao.queryUserListByTeam(teamId);
    }
    
    /**
     * 获取协同小组的管理员，角色类型为0的是管理员角色
     * @param teamId 小组ID
     * @return 所有的管理员的ID列表
     */
    public List<String> queryCooperationAdminUsers(String teamId) {
        CoeCooperationMemberDao dao = new CoeCooperationMemberDao();
        // The admin role type is passed as the string "0" here, while the role queries take it as
        // an int.
        return dao.getCooperationAdminUsers(teamId, "0");
    }

    /**
     * True only when the DAO returns a list and that list holds the user ID exactly; a user with
     * any non-admin role gets false.
     */
    public boolean isTeamManager(String teamId, String userId) {
        CoeCooperationMemberDao dao = new CoeCooperationMemberDao();
        List<String> list = dao.getCooperationAdminUsers(teamId, "0");
        return list != null && list.contains(userId);
    }
    
    /**
     * 获取协同小组已经开放给成员的PAL资源库
     * @param teamId
     * @return 协同小组的版本ID列表
     */
    public List<String> queryCooperationTeamPermVerIds(String teamId) {
        CoeCooperationTeamPermDao dao = new CoeCooperationTeamPermDao();
        return dao.getCooperationTeamPermVerIds(teamId);
    }
    
    /**
     * 获取协同小组的管理员角色
     * @param teamId 协同小组的ID
     * @return 管理员角色
     */
    public CoeCooperationRoleModel queryCooperationManageRole(String teamId) {
        // Takes the first type-0 role the DAO returns; a team with no admin role gives null.
        List<CoeCooperationRoleModel> list = queryCooperationRoleByType(teamId, 0);
        if (list.size() > 0) {
            return list.get(0);
        }
        return null;
    }
    
    /**
     * 按照角色类型获取协同小组的拥有该类型的角色列表，0是管理员角色，1是设计员角色
     * @param teamId
     * @param roleType 0是管理员角色 1是设计员角色
     * @return
     */
    public List<CoeCooperationRoleModel> queryCooperationRoleByType(String teamId, int roleType) {
        CoeCooperationRoleDao dao = new CoeCooperationRoleDao();
        return dao.getCooperationRoleByType(teamId, roleType);
    }
    
    /**
     * 创建默认的角色到角色表中
     * @param teamId 小组的ID
     * @param userId 用户的ID
     * @return
     */
    public boolean createCooperationDefaultRole(String teamId, String userId) {
        // One timestamp is shared by all three roles, so their create times tie and
        // queryCooperationRoleList orders them purely by type: 0, then 1, then 2.
        Timestamp nowTime = new Timestamp(System.currentTimeMillis());
        // The admin (type 0) and design (type 1) roles get identical permission strings and differ
        // only in name, description and type.
        CoeCooperationRoleModel role1 = new CoeCooperationRoleModel(UUIDGener.getUUID(), teamId,
                "管理员", "拥有小组的管理权限，可以对小组信息和小组成员进行管理。", 0,
                "all", "w,d,v",
                "all", userId, nowTime, userId, nowTime);
        
        CoeCooperationRoleModel role2 = new CoeCooperationRoleModel(UUIDGener.getUUID(), teamId,
                "设计成员", "拥有小组所有数据和功能权限，可以对小组内的资产进行管理。", 1,
                "all", "w,d,v",
                "all", userId, nowTime, userId, nowTime);
        
        // The browse role (type 2) gets empty strings for the first two permission arguments and
        // "all" only for the third.
        CoeCooperationRoleModel role3 = new CoeCooperationRoleModel(UUIDGener.getUUID(), teamId,
                "浏览成员", "拥有小组内所有数据的浏览权限", 2,
                "", "", "all", userId, nowTime, userId, nowTime);
        
        List<CoeCooperationRoleModel> list = new ArrayList<CoeCooperationRoleModel>();
        list.add(role1);
        list.add(role2);
        list.add(role3);
        // All three roles go in one batch call, and its boolean result is what the caller sees.
        return new CoeCooperationRoleDao().batchInsert(list);
    }
    
    /**
     * 批量创建小组的角色
     * @param list 小组角色的列表
     * @return
     */
    public boolean createCooperationRoles(List<CoeCooperationRoleModel> list) {
        return new CoeCooperationRoleDao().batchInsert(list);
    }
    
    /**
     * 创建小组的角色
     * @param model 小组角色的模型
     * @return 是否创建成功
     */
    public boolean createCooperationRole(CoeCooperationRoleModel model) {
        // Success requires exactly one inserted row, whereas updateCooperationRole accepts any
        // positive count.
        int r = new CoeCooperationRoleDao().insert(model);
        return r == 1;
    }
    
    /**
     * 修改小组的角色
     * @param model 要修改的小组角色模型
     * @return 是否修改成功
     */
    public boolean updateCooperationRole(CoeCooperationRoleModel model) {
        int r = new CoeCooperationRoleDao().update(model);
        return r > 0;
    }
    
    /**
     * 创建协同小组到小组表中
     * @param model 协同小组模型
     * @return 是否创建成功
     */
    public boolean createCooperationTeam(CoeCooperationTeamModel model) {
        // A null model is rejected before any DAO is created.
        if (model == null) {
            return false;
        }
        int r = new CoeCooperationTeamDao().insert(model);
        if (r > 0) {
            return true;
        }
        return false;
    }
    
    /**
     * 修改协同小组的基本信息，不包括状态！
     * @param teamId 小组ID
     * @param teamName 小组名称
     * @param category 小组分类
     * @param teamDesc 小组描述
     * @param teamLogo 小组Logo
     * @param wsId 工作空间ID
     * @param updateUserId 更新人ID
     * @return
     */
    public Boolean updateCooperationTeam(String teamId, String teamName, String category, String teamDesc,
            String teamLogo, String wsId, String updateUserId) {
        CoeCooperationTeamDao dao = new CoeCooperationTeamDao();
        return dao.updateCooperationTeam(teamId, teamName, category, teamDesc, teamLogo, wsId, updateUserId);
    }
    
    /**
     * 修改协同小组状态
     * @param teamId 团队ID
     * @param status 状态 0运行中，1停止使用
     * @return
     */
    public Boolean updateCooperationTeamStatus(String teamId, int status) {
        CoeCooperationTeamDao dao = new CoeCooperationTeamDao();
        // Only 0 (running) and 1 (stopped) are accepted; e.g. status 2 returns false without
        // touching the table.
        if (status != 1 && status != 0) {
            return false;
        }
        return dao.updateCooperationTeamStatus(teamId, status);
    }
    
    /**
     * 批量创建小组的成员到成员表中
     * 
     * @param list 成员列表
     * @return
     */
    public boolean createCooperationMemebers(List<CoeCooperationMemberModel> list) {
        return new CoeCooperationMemberDao().batchInsert(list);
    }
    
    /**
     * 查询当前用户参与的小组列表，按照小组创建时间排序
     * @param userId 用户
     * @param isOnlyRunTeam 是否只获取正在运行的小组
     * @param isOnlyRunWorkspace 是否只获取所在工作区正在运行的小组
     */
    public List<CoeCooperationTeamModel> queryJoindTeamList(String userId, boolean isOnlyRunTeam, boolean isOnlyRunWorkspace) {
        List<CoeCooperationTeamModel> result = new ArrayList<CoeCooperationTeamModel>();
        CoeCooperationMemberDao memberDao = new CoeCooperationMemberDao();
        // The team IDs come from the member table, so a user is "joined" to a team exactly when
        // they hold a member row in it.
        List<String> teamIdList = memberDao.queryTeamListByUser(userId);
        if (teamIdList.size() > 0) {
            for (String teamId : teamIdList) {
                // The lookup includes stopped teams; the two flags below do the filtering, and
                // team IDs whose team row is gone are skipped.
                CoeCooperationTeamModel teamModel = queryCooperationTeamById(teamId);                
                if (teamModel != null) {
                    // 过滤停用的小组
                    if (isOnlyRunTeam && 1 == teamModel.getTeamStatus()) {
                        continue;
                    }
                    // 过滤工作区是否正在运行中
                    if (isOnlyRunWorkspace && !PALRepositoryQueryAPIManager.getInstance().isActiveWorkSpace(teamModel.getWsId())) {
                        continue;
                    } 
                    result.add(teamModel);
                }
            }
        }
        // 按照小组创建时间顺序排序
        result.sort((CoeCooperationTeamModel t1, CoeCooperationTeamModel t2) -> {
            return t1.getCreateTime().compareTo(t2.getCreateTime());
        });
        
        return result;
    }

    
    /**
     * 删除该小组下属于该角色的所有成员
     * @param teamId 小组的ID
     * @param roleType 0是管理员角色 1是设计员角色
     */
    public void removeCooperationMemebers(String teamId, int roleType) {
        // 只有一个角色类型的情况，如果有多个角色类型的情况需要角色ID来确认
        CoeCooperationRoleModel role = queryCooperationRoleByType(teamId, roleType).get(0);
        // The team must have at least one role of the given type, and only the first such role's
        // members are removed.
        new CoeCooperationMemberDao().remove(teamId, role.getId());
    }
    
    /**
     * 删除该团队下属于该角色的所有成员
     * @param teamId 小组ID
     * @param roleId 角色ID
     */
    public void removeCooperationMemebers(String teamId, String roleId) {
        // Deletes the member rows that hold the role; the role and its data permissions stay in
        // place.
        new CoeCooperationMemberDao().remove(teamId, roleId);
    }
    
    /**
     * 移除小组所关联的某成员
     * @param teamId
     * @param userId
     */
    public void removeCooperationMemeber(String teamId, String userId) {
        // Removes the user from this one team only; their rows in other teams are untouched.
        new CoeCooperationMemberDao().removeUserByTeam(teamId, userId);
    }
    
    /**
     * 批量创建协同小组的PAL权限到权限表中
     * 
     * @param list 权限列表
     * @return
     */
    public boolean createCooperationTeamPerms(List<CoeCooperationTeamPermModel> list) {
        return new CoeCooperationTeamPermDao().batchInsert(list);
    }
    
    /**
     * 移除小组的所有PAL权限
     * @param teamId 小组ID
     */
    public void removeCooperationTeamPerms(String teamId) {
        // Clears every version the team opens; role permission rows for those versions are not
        // touched by this call.
        new CoeCooperationTeamPermDao().removeByTeam(teamId);
    }
    
    /**
     * 移除工作空间下所有和协同小组相关的数据，包括小组、小组权限、角色、角色权限、成员
     * @param wsId
     */
    public void removeAllCooperationByWsId(String wsId) {
        // Each team in the workspace goes through the same per-team removal, so the deletion order
        // below applies to each one.
        List<CoeCooperationTeamModel> list =  new CoeCooperationTeamDao().getListByWsId(wsId);
        for(CoeCooperationTeamModel team : list) {
            removeAllCooperationByTeamId(team.getId());
        }
    }
    
    /**
     * Deletes everything for one team; the team row is removed last, after its role permissions,
     * roles, members and team permissions.
     */
    public void removeAllCooperationByTeamId(String teamId) {
        new CoeCooperationRolePermDao().removeByTeam(teamId);
        new CoeCooperationRoleDao().removeByTeam(teamId);
        new CoeCooperationMemberDao().removeByTeam(teamId);
        new CoeCooperationTeamPermDao().removeByTeam(teamId);
        new CoeCooperationTeamDao().removeByTeam(teamId);
    }
    
    /**
     * 删除所有协同的数据，用来批量删除，慎用！
     */
    public void removeAllCooperation() {
        // Clears all five cooperation tables in the same order as the per-team removal, with no
        // team or workspace filter.
        new CoeCooperationRolePermDao().removeAll();
        new CoeCooperationRoleDao().removeAll();
        new CoeCooperationMemberDao().removeAll();
        new CoeCooperationTeamPermDao().removeAll();
        new CoeCooperationTeamDao().removeAll();
    }
    
    /**
     * 获取协同小组成员拥有的资源权限，即角色的数据权限和小组开放的数据权限的交集
     * @param teamId 协同小组的ID
     * @param userId 协同小组成员的用户ID
     * @return 某用户拥有的资源库版本ID列表
     */
    public List<String> queryCooperationRoleDataPermByTeamUser(String teamId, String userId) {
        // Passes false, so versions missing from the repository cache still count as granted.
        return queryCooperationRoleDataPermByTeamUser(teamId, userId, false);
    }
    
    /**
     * 获取协同小组成员拥有的资源权限，即角色的数据权限和小组开放的数据权限的交集<br>
     * 角色数据权限为all时直接返回小组开放的全部版本
     * @param teamId 协同小组的ID
     * @param userId 协同小组成员的用户ID
     * @param isValidPermData 是否只保留在缓存中存在的版本
     * @return 某用户拥有的资源库版本ID列表
     */
    public List<String> queryCooperationRoleDataPermByTeamUser(String teamId, String userId, boolean isValidPermData) {
        // 检查成员是否存在，如果不存在则不存在角色，返回空列表
        CoeCooperationMemberModel memberModel = new CoeCooperationMemberDao().getModelByTeamUser(teamId, userId);
        // A user without a member row in the team gets a new empty list, not null.
        if (memberModel != null) {
            // 获取小组的所有资产的权限
            List<String> teamPermVerList = queryCooperationTeamPermVerIds(teamId);
            String roleId = memberModel.getRoleId();
            // 获取当前用户拥有对该团队的哪些资源包操作权限，使用角色过滤
            CoeCooperationRoleModel roleModel = new CoeCooperationRoleDao().getInstance(roleId);
            // An "all" role returns the team's list as is, which also skips the cache filter even
            // when isValidPermData is true.
            if ("all".equals(roleModel.getDataPerm())) {
                // 拥有所有权限，直接返回小组的所有的资源库版本
                return teamPermVerList;
            } else {
                // 获取角色拥有的数据权限
                List<String> rolePermList = new CoeCooperationRolePermDao().getRolePermListByRole(teamId, roleId);
                List<String> result = new ArrayList<String>();
                // A role with no permission rows yields an empty result, even if the team opens
                // versions.
                if (rolePermList.size() > 0) {
                    // 如果角色有权限则判断是否在小组的版本ID列表中存在，如果存在则保留在列表中，合并为交集
                    for (String teamPermVer : teamPermVerList) {
                        if (rolePermList.contains(teamPermVer)) {
                            if (isValidPermData) {
                                // 判断版本是否在缓存中存在，不存在则跳过该版本
                                List<PALRepositoryModel> verModels = PALRepositoryCache.getByVersionId(teamPermVer);
                                if (verModels != null && verModels.size() > 0) {
                                    // 存在则说明在运行中
                                    result.add(teamPermVer);
                                }
                            } else {
                                result.add(teamPermVer);
                            }
                        }
                    }
                }
                return result;
            }
        } else {
            return new ArrayList<String>();
        }
    }
    
    /**
     * 添加某资产到团队和角色的数据权限表中，添加到权限表中还是添加到角色中取决于boolean
     * @param uc 用户信息接口，提供当前用户的基本信息
     * @param teamId 版本所属的团队
     * @param palVersionId 系统的资源库版本ID
     * @param addToTeamPerm 是否添加到团队权限中，团队权限是某团队开放的所有资源库的权限
     * @param addToRolePerm 是否添加到当前用户的角色中，角色权限是团队开放的权限中拥有的资源库的权限
     */
    public boolean addRepositoryToTeamAndRolePerm(UserContext uc, String teamId, String palVersionId,
            boolean addToTeamPerm, boolean addToRolePerm) {
        // The role permission added below goes to the caller's own role in the team, taken from
        // the user context.
        String userId = uc.getUID();
        
        if (addToTeamPerm) {
            // 判断团队权限中是否存在，统计团队权限
            List<String> teamPermList = queryCooperationTeamPermVerIds(teamId);
            // Checking the current list first keeps repeated calls from inserting the same version
            // twice for a team.
            if (!teamPermList.contains(palVersionId)) {
                // 如果团队权限中不包含则添加该团队权限
                CoeCooperationTeamPermModel teamPerm = new CoeCooperationTeamPermModel(UUIDGener.getUUID(), teamId,
                        palVersionId);
                new CoeCooperationTeamPermDao().insert(teamPerm);
            }
        }
        
        if (addToRolePerm) {
            // 获取当前用户在小组中的角色
            CoeCooperationMemberModel memberModel = new CoeCooperationMemberDao().getModelByTeamUser(teamId, userId);
            // The caller is expected to hold a member row in the team, since the role is read from
            // it.
            String roleId = memberModel.getRoleId();
            // 角色的数据权限不是all时才需要添加
            CoeCooperationRoleModel roleModel = new CoeCooperationRoleDao().getInstance(roleId);
            // An "all" role already covers every team version, so no row is written for it.
            if (!"all".equals(roleModel.getDataPerm())) {
                List<String> rolePermList = new CoeCooperationRolePermDao().getRolePermListByRole(teamId, roleId);
                if (!rolePermList.contains(palVersionId)) {
                    // 如果角色权限中没有相关资产，则添加当前资产到角色权限中
                    CoeCooperationRolePermModel rolePerm = new CoeCooperationRolePermModel(UUIDGener.getUUID(), teamId,
                            roleId, palVersionId);
                    new CoeCooperationRolePermDao().insert(rolePerm);
                }
            }
        }    
        
        // Returns true whatever the inserts report; their counts are not inspected.
        return true;
    }
    
    /**
     * 获取该用户拥有的团队的角色，如果不存在则返回null
     * @param teamId 团队的ID
     * @param userId 用户的ID
     * @return 角色的模型
     */
    public CoeCooperationRoleModel queryCooperationRoleByUser(String teamId, String userId) {
        // The DAO resolves the user's member row and its role in one call, returning null when
        // there is none.
        return new CoeCooperationRoleDao().getCooperationRoleByUser(teamId, userId);
    }
    
    /**
     * 获取协同小组的角色列表，并排序，按照角色类型和创建时间排序
     * @param teamId
     * @return 角色列表
     */
    public List<CoeCooperationRoleModel> queryCooperationRoleList(String teamId) {
        List<CoeCooperationRoleModel> list = new CoeCooperationRoleDao().getCooperationRoleByTeam(teamId);
        // 先按角色类型排序，类型相同则按照创建时间顺序排序
        list.sort((CoeCooperationRoleModel r1, CoeCooperationRoleModel r2) -> {
            // Role types are small ints, so subtraction is a safe comparator; e.g. admin 0 against
            // browse 2 gives -2, which puts the admin first, and equal types fall through to
            // create time.
            int index = r1.getRoleType() - r2.getRoleType();
            if (index != 0) {
                return index;
            }
            return r1.getCreateTime().compareTo(r2.getCreateTime());
        });
        return list;
    }
    
    /**
     * 修改小组成员的角色
     * @param roleId
     */
    public boolean updateCooperationUserRole(String teamId, String userId, String roleId, String updateUser) {
        CoeCooperationMemberDao dao = new CoeCooperationMemberDao();
        // Only the member row's role ID changes; the user's data access follows the new role on
        // the next permission query.
        return dao.updateCooperationUserRole(teamId, userId, roleId, updateUser);
    }
    
    /**
     * 获取某小组的角色的数据权限列表
     * @param teamId 小组的ID
     * @param roleId 角色的ID
     * @return 角色的数据权限列表
     */
    public List<String> queryCooperationRoleDataPerms(String teamId, String roleId) {
        // Returns the raw role permission rows, without intersecting them with the team's opened
        // versions.
        return new CoeCooperationRolePermDao().getRolePermListByRole(teamId, roleId);
    }
    
    /**
     * 创建多个角色的数据权限
     * @param list
     * @return 是否创建成功
     */
    public boolean createCooperationRolePerms(List<CoeCooperationRolePermModel> list) {
        // The rows are inserted as given; this call does not check them against existing rows for
        // duplicates.
        return new CoeCooperationRolePermDao().batchInsert(list);
    }
    
    /**
     * 移除某小组下的某角色，同时移除区分小组的某角色的数据权限
     * @param teamId 团队的ID
     * @param roleId 角色的ID
     */
    public void removeCooperationRole(String teamId, String roleId) {
        // 移除角色的权限
        removeCooperationRolePerms(teamId, roleId);
        // 移除角色
        new CoeCooperationRoleDao().remove(teamId, roleId);
    }
    
    /**
     * 移除某小组下的某角色的数据权限
     * @param teamId 小组的ID
     * @param roleId 角色的ID
     */
    public void removeCooperationRolePerms(String teamId, String roleId) {
        // 清空某角色所有数据权限
        new CoeCooperationRolePermDao().removeByRole(teamId, roleId);
    }
    
    /**
     * 获取当前用户在当前团队下所拥有的动作权限，默认所有的权限都是true，获取到角色时按角色的动作权限设置
     * @param teamId 协同小组的ID
     * @param userId 团员的用户ID
     * @param ro 写入动作权限和可用数据权限的数量
     */
    public void queryCooperationMemberActionPerm(String teamId, String userId, ResponseObject ro) {
        // All three flags default to true, so an empty teamId, an inactive app or a user with no
        // role in the team all report full action rights.
        boolean havingWritePerm = true;
        boolean havingRemovePerm = true;
        boolean havingVersionManagePerm = true;
        int validUserPermDataCount = 0;
        if (!UtilString.isEmpty(teamId) && isInstall()) {
            CoeCooperationRoleModel role = queryCooperationRoleByUser(teamId, userId);
            if (role != null) {
                // A null action string becomes empty on the role model itself, so all three checks
                // below come out false instead of throwing.
                if (role.getActionPerm() == null) {
                    role.setActionPerm("");
                }
                // Plain substring tests on the action string: "w,d,v" grants all three, while "v"
                // grants only version management.
                havingWritePerm = role.getActionPerm().contains("w");
                havingRemovePerm = role.getActionPerm().contains("d");
                havingVersionManagePerm = role.getActionPerm().contains("v");
            }
        }
        
        ro.put("havingWritePerm", havingWritePerm);
        ro.put("havingRemovePerm", havingRemovePerm);
        ro.put("havingVersionManagePerm", havingVersionManagePerm);
        // 当前所有可用的数据权限，只统计在缓存中存在的版本
        List<String> permDataVerIdList = queryCooperationRoleDataPermByTeamUser(teamId, userId, true);
        validUserPermDataCount = (permDataVerIdList != null) ? permDataVerIdList.size() : 0;
        ro.put("validUserPermDataCount", validUserPermDataCount);
    }   
    
    /**
     * 实际比较当前用户操作权限是否存在
     * @param actionType 操作类型，包括w d v
     * @return
     */
    private boolean compareRoleActionPerm(String teamId, String userId, String actionType) {
        // Unlike queryCooperationMemberActionPerm, a missing role or a null action string gives
        // false here, not true.
        CoeCooperationRoleModel role = queryCooperationRoleByUser(teamId, userId);
        if (role != null && role.getActionPerm() != null) {
            return role.getActionPerm().contains(actionType);
        } else {
            return false;
        }        
    }
    
    /**
     * 判断是否拥有对当前团队的写的动作权限
     * @param teamId 团队的ID
     * @param userId 用户的ID
     * @return
     */
    public boolean havingWritePerm(String teamId, String userId) {
        // Write right is the letter "w" in the user's role action string.
        return compareRoleActionPerm(teamId, userId, "w");
    }
    
    /**
     * 判断是否拥有对当前团队的删除的动作权限
     * @param teamId 团队的ID
     * @param userId 用户的ID
     * @return 
     */
    public boolean havingRemovePerm(String teamId, String userId) {
        // Delete right is the letter "d" in the user's role action string.
        return compareRoleActionPerm(teamId, userId, "d");
    }
    
    /**
     * 判断是否拥有对当前团队的版本管理的动作权限
     * @param teamId 团队的ID
     * @param userId 用户的ID
     * @return 
     */
    public boolean havingVersionManagePerm(String teamId, String userId) {
        // Version management right is the letter "v" in the user's role action string.
        return compareRoleActionPerm(teamId, userId, "v");
    }
    
    /**
     * 获取某成员在小组中拥有的应用权限
     * @return 当前用户的应用的权限列表集合，用于判断当前用户是允许何种应用的操作权限
     */
    public Set<String> queryAppPerm(String teamId, String userId) {
        // 先获取角色，再获取所有的应用权限
        CoeCooperationRoleModel role = queryCooperationRoleByUser(teamId, userId);
        // A user with no role in the team gets an empty set.
        if (role != null) {
            String appPerm = role.getAppPerm();
            // A null app permission is treated as an empty string, which splits into a set holding
            // one empty string.
            if (appPerm == null) {
                appPerm = "";
            }
            if (!"all".equals(appPerm)) {
                // 已经存在数据则直接返回
                return new HashSet<String>(Arrays.asList(appPerm.split(",")));
            } else {
                // 拥有全部应用权限，通过ASLP获取应用的列表
                String sourceAppId = "com.evvalio.apps.coe.pal";
                // The "all" case is resolved by asking the cooperation app for its app list; the
                // response data must be a map whose "apps" entry is an array of objects, each with
                // an "id".
                String aslp = "aslp://com.evvalio.apps.coe.pal.cooperation/listApps";
                Map params = new HashMap();
                AppAPI appAPI = SDK.getAppAPI();
                ResponseObject ro = appAPI.callASLP(appAPI.getAppContext(sourceAppId), aslp, params);
                if (ro.isOk()) {
                    JSONArray appArr = (JSONArray) ((Map) ro.getData()).get("apps");
                    Set<String> result = new HashSet<String>();
                    for (int i = 0; i < appArr.size(); i++) {
                        result.add(appArr.getJSONObject(i).getString("id"));
                    }
                    return result;
                } else {
                    // A failed call is only logged, and the method then falls through to return an
                    // empty set.
                    SDK.getLogAPI().consoleWarn(ro.toString());
                }                
            }  
        }
        return new HashSet<String>();
    }
    
    /**
     * 根据当前系统的版本号移除所有小组的成员角色数据权限和小组拥有的资源库的权限
     * @param palVerId
     */
    public void removeCooperationDataPerm(String palVerId) {
        // Both removals are keyed by version ID alone, so the version is dropped from every team
        // and every role at once.
        new CoeCooperationRolePermDao().removeByPalVersionId(palVerId);
        new CoeCooperationTeamPermDao().removeByPalVersionId(palVerId);    
    }
    
    /**
     * 判断当前的登录人是否拥有该资源库的权限
     * @param uuid 被判断是否拥有权限的ID
     * @return
     */
    public boolean hasRepositoryPermision(String uuid) {
        // The argument is a repository model ID; access is later decided by that model's version
        // ID.
        PALRepositoryModel plModel = CoeProcessLevelDaoFacotory.createCoeProcessLevel().getInstance(uuid);
        if (null == plModel) {
            // 数据不存在的时候认为没有权限
            return false;
        }
        String wsId = plModel.getWsId();
        // The workspace lookup may return null, in which case the admin shortcut below is skipped.
        CoeWorkSpaceModel workSpaceModel = CoeWorkSpaceDaoFactory.createCoeWorkSpace().getAllModel(wsId);
        
        // The user comes from the current request context, not from a parameter.
        String uid = DispatcherRequest.getUserContext().getUID();
        // An administrator of a workspace in use (isUse 1) gets access without any team check;
        // wsAdmin is split into separate user IDs, which must equal the user ID exactly.
        if(null != workSpaceModel && workSpaceModel.getIsUse()== 1 && Arrays.asList(workSpaceModel.getWsAdmin().trim().split("[,;\\s]+")).contains(uid)){
            // 当前用户为使用中工作空间的管理员的时候全部开放权限
            return true;
        }
        
        // 否则按照所参与的协同小组的数据权限判断
        List<CoeCooperationTeamModel> teamModels = queryJoindTeamList(uid, true, true);
        for (CoeCooperationTeamModel teamModel : teamModels) {
            String teamId = teamModel.getId();
            // The non-cache-filtered variant is used, so a version absent from the cache can still
            // grant access.
            List<String> list = queryCooperationRoleDataPermByTeamUser(teamId, uid);
            // Comparing version IDs means every repository model that shares this version ID gets
            // the same answer; the first team that grants it returns true.
            if (list.contains(plModel.getVersionId())) {
                return true;
            }
        }
        return false;
    }
}
