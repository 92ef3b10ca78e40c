/*
 * Serves the team cooperation screens: creating, editing, listing, ordering and removing teams,
 * managing members and roles with their app, action and repository permissions, and feeding
 * repository and organization trees to the dialogs. Each public method reads its request values,
 * works through CoeCooperationAPIManager, the DAOs, the org SDK and the repository caches, and
 * returns a ResponseObject as a string. The app property IsOlderVersion (default true) switches
 * between two permission models. In the newer model each member also gets a hidden per-user role
 * (isUser 1) named by the user id, and users missing from the CoE user table are added to it
 * within the license quota. Writes that change members or roles mostly end with
 * CooperationCache.updateTeamInfo, and audit entries are written only when IS_RECORD_OP_LOG is on.
 */
package com.evvalio.apps.coe.pal.cooperation.web;

import com.evvalio.apps.coe.pal.cooperation.CoeCooperationAPIManager;
import com.evvalio.apps.coe.pal.cooperation.CooperationQueryAPIManager;
import com.evvalio.apps.coe.pal.cooperation.cache.CooperationCache;
import com.evvalio.apps.coe.pal.cooperation.constant.CoeCooperationConst;
import com.evvalio.apps.coe.pal.cooperation.dao.CoeCooperationMemberDao;
import com.evvalio.apps.coe.pal.cooperation.dao.CoeCooperationRoleDao;
import com.evvalio.apps.coe.pal.cooperation.dao.CoeCooperationTeamDao;
import com.evvalio.apps.coe.pal.cooperation.dto.CooperationManageListTeamDetailDto;
import com.evvalio.apps.coe.pal.cooperation.dto.CooperationManageListTeamMemberDto;
import com.evvalio.apps.coe.pal.cooperation.dto.CooperationManageMainTeamDto;
import com.evvalio.apps.coe.pal.cooperation.dto.CooperationRoleDto;
import com.evvalio.apps.coe.pal.cooperation.extend.CooperationAppManager;
import com.evvalio.apps.coe.pal.cooperation.extend.CooperationAppProfile;
import com.evvalio.apps.coe.pal.cooperation.model.CoeCooperationMemberModel;
import com.evvalio.apps.coe.pal.cooperation.model.CoeCooperationRoleModel;
import com.evvalio.apps.coe.pal.cooperation.model.CoeCooperationRolePermModel;
import com.evvalio.apps.coe.pal.cooperation.model.CoeCooperationTeamModel;
import com.evvalio.apps.coe.pal.cooperation.model.CoeCooperationTeamPermModel;
import com.evvalio.apps.coe.pal.cooperation.util.CooperationUtil;
import com.evvalio.apps.coe.pal.log.CoEOpLogAPI;
import com.evvalio.apps.coe.pal.pal.repository.PALRepositoryQueryAPIManager;
import com.evvalio.apps.coe.pal.pal.repository.cache.PALRepositoryCache;
import com.evvalio.apps.coe.pal.pal.repository.dao.PALRepository;
import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryModel;
import com.evvalio.apps.coe.pal.pal.repository.util.CoeProcessLevelUtil;
import com.evvalio.apps.coe.pal.pal.ws.dao.CoeWorkSpace;
import com.evvalio.apps.coe.pal.pal.ws.dao.CoeWorkSpaceDaoFactory;
import com.evvalio.apps.coe.pal.pal.ws.model.CoeWorkSpaceModel;
import com.evvalio.apps.coe.pal.pal.ws.web.CoeWorkSpaceWeb;
import com.evvalio.apps.coe.pal.team.user.dao.CoeUser;
import com.evvalio.apps.coe.pal.team.user.model.CoeUserModel;
import com.evvalio.apps.coe.pal.util.HighSecurityUtil;
import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.commons.mvc.view.ActionWeb;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.org.cache.DepartmentCache;
import com.evvalio.bpms.org.cache.UserCache;
import com.evvalio.bpms.org.model.CompanyModel;
import com.evvalio.bpms.org.model.DepartmentModel;
import com.evvalio.bpms.org.model.UserModel;
import com.evvalio.bpms.server.Quota;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.UUIDGener;
import com.evvalio.bpms.util.UtilDate;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * Validation failures are reported as error or warning responses built with ResponseObject, so
 * callers read the outcome from the returned JSON string.
 */
public class CooperationWeb extends ActionWeb {

    /**
     * Same UserContext handed to the superclass; methods read the caller's UID from it for
     * permission checks, audit entries and created-by/updated-by columns, and pass it on to
     * CoeWorkSpaceWeb and CoEOpLogAPI.
     */
    UserContext _uc;

    public CooperationWeb(UserContext userContext) {
        super(userContext);
        _uc = userContext;
    }

    /**
     * Passes the manager flag, the requested sub-page and the session id to main.htm. The built-in
     * admin account counts as manager without a lookup; every other user is checked through
     * CoeUser.isCoEManager.
     */
    public String mainPage(String mainPage) {
        Map<String, Object> macroLibraries = new HashMap<>();

        // 判断用户是否为管理员
        CoeUser userDao = new CoeUser();
        boolean isManage = false;
        if ("admin".equals(_uc.getUID())) {
            isManage = true;
        } else {
            isManage = userDao.isCoEManager(_uc.getUID());
        }

        macroLibraries.put("isManage", isManage);
        macroLibraries.put("mainPage", mainPage);
        macroLibraries.put("sessionId", _uc.getSessionId());
        // The map is serialized before settingParam is added, so the JSON handed to the template
        // holds isManage, mainPage and sessionId but not settingParam itself.
        macroLibraries.put("settingParam", JSON.toJSON(macroLibraries));
        return HtmlPageTemplate.merge("com.evvalio.apps.coe.pal.cooperation", "main.htm", macroLibraries);
    }

    /**
     * 初始化小组创建/编辑信息
     *
     * @return
     */
    public String queryTeamCreateOrUpdateData(String teamId) {
        // Every field starts with an empty default, so create and edit mode return the same
        // response shape. Category and workspace options are loaded in both modes; only an
        // existing team fills name, logo, workspace, admins and repository permissions.
        ResponseObject ro = ResponseObject.newOkResponse();

        String teamName = "";
        String category = "";
        String teamDesc = "";
        JSONObject teamLogo = new JSONObject();
        JSONArray categoryArr = new JSONArray();
        List<String> admins = new ArrayList<>();
        String wsId = "";
        JSONArray wsArr = new JSONArray();
        JSONArray repositorys = new JSONArray();

        // 查询协作小组分类
        List<String> categoryList = CoeCooperationAPIManager.getInstance().queryCooperationCategoryList();
        // A null category list leaves categoryArr empty; otherwise each category becomes an option
        // whose label and value are the same string.
        if (categoryList != null) {
            for (String c : categoryList) {
                JSONObject jo = new JSONObject();
                jo.put("label", c);
                jo.put("value", c);
                categoryArr.add(jo);
            }
        }

        // 查询资产库列表
        CoeWorkSpaceWeb wsWeb = new CoeWorkSpaceWeb(_uc);
        // Only active workspaces are offered; each option carries the workspace name as label and
        // its UUID as value, which is the wsId stored on the team.
        List<CoeWorkSpaceModel> wsList = wsWeb.getActiveCoeWorkSpaceData();
        for (CoeWorkSpaceModel model : wsList) {
            JSONObject obj = new JSONObject();
            obj.put("label", model.getWsName());
            obj.put("value", model.getUUId());
            wsArr.add(obj);
        }

        // An empty teamId means create mode. The logo gets a fixed default icon code and colour,
        // and the first active workspace is preselected; with no active workspace wsId stays
        // empty, which saveTeamCreateOrUpdateData then rejects.
        if (UtilString.isEmpty(teamId)) {
            teamLogo.put("code", "&#xe641;");
            teamLogo.put("color", "#009688");
            if (wsArr.size() > 0) {
                wsId = wsArr.getJSONObject(0).getString("value");
            }
        } else {
            // 查询协作小组信息
            CoeCooperationTeamModel model = CoeCooperationAPIManager.getInstance().queryCooperationTeamById(teamId);
            teamName = model.getTeamName();
            category = model.getCategory();
            // A null description is sent as an empty string, and the stored logo JSON string is
            // parsed back into an object before it goes to the client.
            teamDesc = model.getTeamDesc() == null ? "" : model.getTeamDesc();
            teamLogo = JSONObject.parseObject(model.getTeamLogo());
            wsId = model.getWsId();

            // 查询管理员用户
            admins = CoeCooperationAPIManager.getInstance().queryCooperationAdminUsers(teamId);

            // 查询协作小组数据权限
            List<String> verisonIds = CoeCooperationAPIManager.getInstance().queryCooperationTeamPermVerIds(teamId);
            // Only permission version ids that still resolve to at least one repository row
            // through getRepositoryByVersionId are returned, so stale permissions drop out of the
            // edit form. Example: stored [v1, v2] where v2 has no rows gives repositorys [v1].
            PALRepository PALRepositoryDao = new PALRepository();
            for (String versionId : verisonIds) {

                List<PALRepositoryModel> palRepositoryModelList = PALRepositoryDao.getRepositoryByVersionId(versionId);
                if (palRepositoryModelList != null && palRepositoryModelList.size() > 0) {
                    repositorys.add(versionId);
                }
            }
        }

        ro.put("teamName", teamName);
        ro.put("category", category);
        ro.put("teamDesc", teamDesc);
        ro.put("teamLogo", teamLogo);
        ro.put("categoryArr", categoryArr);
        ro.put("admins", admins);
        ro.put("wsId", wsId);
        ro.put("wsArr", wsArr);
        ro.put("repositorys", repositorys);
        return ro.toString();
    }

    /**
     * 保存小组创建/编辑信息
     *
     * @param data
     * @return
     */
    public String saveTeamCreateOrUpdateData(String data) {
        // 解析参数
        JSONObject dataObj = JSONObject.parseObject(data);
        // The request body is a JSON object. A missing or empty teamId selects the create branch
        // below; a present one selects the update branch.
        String teamId = dataObj.getString("teamId");// 小组ID
        String teamName = dataObj.getString("teamName");// 小组名称
        String category = dataObj.getString("category");// 小组分类
        String teamDesc = dataObj.getString("teamDesc");// 小组描述
        String teamLogo = dataObj.getString("teamLogo");// 小组图标
        String wsId = dataObj.getString("wsId");// 资产库ID
        // The workspace check runs first, before any admin or quota validation, so nothing is
        // written for a team without a workspace.
        if (UtilString.isEmpty(wsId)) {
            return ResponseObject.newErrResponse("请先创建资产库再进行小组创建").toString();
        }
        JSONArray adminArr = dataObj.getJSONArray("admins");// 管理员列表

        // An empty admin list falls back to the caller as sole admin, so the steps below always
        // have at least one admin to turn into a membership.
        if (adminArr.size() == 0) {
            adminArr.add(_uc.getUID());
        }

        // Read once so validation and saving use the same mode; it selects between the older role
        // model and the newer one with per-user hidden roles.
        final boolean isOlderVersion = SDK.getAppAPI().getPropertyBooleanValue("com.evvalio.apps.coe.pal",
                "IsOlderVersion", true);

        // 校验用户有效性
        if (isOlderVersion) {
            // 校验用户有效性
            String illegalUsers = checkCoeUserValid(adminArr);
            // checkCoeUserValid returns the display names of chosen admins who exist in the
            // organization but are not CoE users, and any such name blocks the save. Example:
            // admins [u1, u2] with only u1 a CoE user and u2 named B gives an error listing [B].
            if (illegalUsers.length() > 0) {
                return ResponseObject.newErrResponse("以下用户非PAL用户，请重新选择PAL用户进行保存[" + illegalUsers + "]").toString();
            }
        } else {
            // In newer mode admins need not be CoE users yet, but each id must resolve in
            // UserCache; the first unknown id ends the request before anything is written, and
            // non-CoE admins are added to the CoE user table further down.
            for (int i = 0; i < adminArr.size(); i++) {
                String adminId = adminArr.getString(i);
                UserModel model = UserCache.getModel(adminId);
                // 校验用户是否存在
                if (null == model) {
                    return ResponseObject.newErrResponse("管理员id参数异常").toString();
                }
            }
        }

        // Repository version ids chosen as the team's data permission; create writes them only
        // when the list is non-empty, while update always clears the old rows first.
        JSONArray repositoryVerIds = dataObj.getJSONArray("repositorys");// 数据权限列表

        CoeCooperationAPIManager api = CoeCooperationAPIManager.getInstance();

        // 判断是否为新建
        if (UtilString.isEmpty(teamId)) {
            // One timestamp serves as created and updated time for the team row and its admin
            // memberships.
            Timestamp nowTime = new Timestamp(System.currentTimeMillis());

            // 生成小组ID
            teamId = UUIDGener.getUUID();

            boolean isOk = false;
            String msg = "";

            // 保存小组信息
            CoeCooperationTeamModel team = new CoeCooperationTeamModel(teamId, wsId, category, teamName, teamLogo,
                    teamDesc, 0, _uc.getUID(), nowTime, _uc.getUID(), nowTime);

            // The team is stored with status 0, which the listing methods read as running. isOk
            // and msg always track the last attempted step, so the error text names the step that
            // failed.
            isOk = api.createCooperationTeam(team);
            msg = "保存小组信息";

            if (isOk) {

                // Older mode creates only the default roles. Newer mode creates them in the new
                // permission layout and then one hidden role per admin: type 3, the admin's id in
                // the role-name position, empty permission strings and isUser 1, the marks that
                // queryRoleData and getCooperationHideRoleByRoleName rely on.
                if (isOlderVersion) {
                    // 创建默认角色
                    isOk = api.createCooperationDefaultRole(teamId, _uc.getUID());
                } else {
                    isOk = api.createCooperationDefaultRoleNewPerm(teamId, _uc.getUID());
                    if (isOk) {
                        List<CoeCooperationRoleModel> roleList = new ArrayList<>();
                        Timestamp now = new Timestamp(System.currentTimeMillis());
                        for (int i = 0; i < adminArr.size(); i++) {
                            String adminId = adminArr.getString(i);
                            // 自动为管理员生成隐藏角色
                            CoeCooperationRoleModel roleModel = new CoeCooperationRoleModel(UUIDGener.getUUID(), teamId,
                                    adminId, "", 3, "", "", "", _uc.getUID(), now,
                                    _uc.getUID(), now, 1);
                            roleList.add(roleModel);
                        }

                        // The return value of createCooperationRoles is not folded into isOk, so
                        // the flow moves on to memberships whatever it reports.
                        api.createCooperationRoles(roleList);
                    }
                }
                msg = "创建默认角色信息";
                // queryCooperationRoleByType(teamId, 0).get(0) picks the first type 0 role among
                // the defaults just created; every listed admin receives a membership in that
                // role.
                if (isOk) {
                    // 查询默认管理员角色
                    CoeCooperationRoleModel role = api
                            .queryCooperationRoleByType(teamId, 0).get(0);
                    // 保存成员信息
                    List<CoeCooperationMemberModel> members = new ArrayList<>();
                    List<String> awsUsers = new ArrayList<>();
                    for (int i = 0; i < adminArr.size(); i++) {
                        String adminId = adminArr.getString(i);
                        CoeCooperationMemberModel member = new CoeCooperationMemberModel(UUIDGener.getUUID(), teamId,
                                adminId, role.getId(), _uc.getUID(), nowTime, _uc.getUID(), nowTime);
                        members.add(member);
                        // In newer mode each admin who fails validateIsAccessCOE but exists in
                        // UserCache is collected, so all missing CoE users are inserted in one
                        // batch.
                        if (!isOlderVersion) {
                            // 校验用户是否是PAL用户
                            boolean coeUserFlag = new CoeUser().validateIsAccessCOE(adminId);
                            // 用户不是PAL用户且是流程平台用户，则需同步到PAL用户表
                            if (!coeUserFlag && null != UserCache.getModel(adminId)) {
                                awsUsers.add(adminId);
                            }
                        }
                    }
                    // The current CoE user count plus the users about to be added must not exceed
                    // Quota.getMaxCoEPALUser. Example: limit 100 with 98 existing users and 3 new
                    // gives 101 and a warning; 2 new gives exactly 100 and passes. The check runs
                    // before batchInsert and before any membership row is written.
                    if (!awsUsers.isEmpty()) {
                        // 校验用户数是否超过上限
                        CoeUser coeUserDao = new CoeUser();
                        int maxUser = Quota.getMaxCoEPALUser();
                        List<CoeUserModel> coeUsers = coeUserDao.getCoeUsers();
                        if( maxUser < (coeUsers.size() + awsUsers.size()) )
                            return ResponseObject.newWarnResponse("用户数已超过许可总数(许可最大用户数"+maxUser+")").toString();
                        coeUserDao.batchInsert(awsUsers, false);

                        // A separate audit entry records that CoE users were created, written only
                        // when operation logging is on.
                        if (SDK.getAppAPI().getPropertyBooleanValue("com.evvalio.apps.coe.pal", "IS_RECORD_OP_LOG", false)) {
                            CoEOpLogAPI.auditOkOp(_uc, "PAL小组管理", "update", "新建用户");
                        }
                    }
                    // From here isOk reflects only the membership insert; team permissions are
                    // tried only when it succeeded and at least one repository was chosen.
                    isOk = api.createCooperationMemebers(members);
                    msg = "保存小组管理员信息";
                    if (isOk && repositoryVerIds.size() > 0) {
                        // 保存数据权限
                        List<CoeCooperationTeamPermModel> perms = new ArrayList<>();
                        for (int i = 0; i < repositoryVerIds.size(); i++) {
                            CoeCooperationTeamPermModel perm = new CoeCooperationTeamPermModel(UUIDGener.getUUID(),
                                    teamId, repositoryVerIds.getString(i));
                            perms.add(perm);
                        }

                        isOk = api.createCooperationTeamPerms(perms);
                        msg = "保存小组数据权限信息";
                    }
                }
            }

            // The cached team info is refreshed and the create audit entry written only after
            // every step succeeded; on failure the response is the last step label plus the
            // failure suffix.
            if (isOk) {
                if (SDK.getAppAPI().getPropertyBooleanValue("com.evvalio.apps.coe.pal", "IS_RECORD_OP_LOG", false)) {
                    CoEOpLogAPI.auditOkOp(_uc, "PAL小组管理", "create", "新建PAL小组");
                }
                CooperationCache.updateTeamInfo(teamId);
                return ResponseObject.newOkResponse().toString();
            } else {
                return ResponseObject.newErrResponse(msg + "，保存失败").toString();
            }
        }
        // 更新操作
        else {
            // 更新小组信息
            boolean isOk = api.updateCooperationTeam(teamId, teamName, category, teamDesc, teamLogo, wsId,
                    _uc.getUID());
            String msg = "更新小组信息";

            // The update branch rewrites the admin set, and every later step runs only when the
            // team row update succeeded.
            if (isOk) {
                // 删除角色与成员
                api.removeCooperationMemebers(teamId, 0);
                // In newer mode the hidden roles of the submitted admins are removed here and
                // recreated once their memberships are saved.
                if (!isOlderVersion) {
                    // 删除隐藏角色
                    for (int i = 0; i < adminArr.size(); i++) {
                        String userId = adminArr.getString(i);
                        api.removeCooperationMemebersHideRole(teamId, userId);
                    }
                }
                // 查询默认管理员角色
                CoeCooperationRoleModel role = api
                        .queryCooperationRoleByType(teamId, 0).get(0);

                // 保存角色与成员信息
                List<CoeCooperationMemberModel> members = new ArrayList<>();
                List<String> awsUsers = new ArrayList<>();
                // removeCooperationMemeber clears each submitted admin's existing memberships in
                // the team first, so a user who held any other role ends up holding just the admin
                // role after the insert.
                for (int i = 0; i < adminArr.size(); i++) {
                    String userId = adminArr.getString(i);
                    api.removeCooperationMemeber(teamId, userId);

                    // Unlike the create branch, these membership rows are built with null created
                    // and updated times.
                    CoeCooperationMemberModel member = new CoeCooperationMemberModel(UUIDGener.getUUID(), teamId,
                            userId, role.getId(), _uc.getUID(), null, _uc.getUID(), null);
                    members.add(member);
                    if (!isOlderVersion) {
                        // 校验用户是否是PAL用户
                        boolean coeUserFlag = new CoeUser().validateIsAccessCOE(userId);
                        // 用户不是PAL用户且是流程平台用户，则需同步到PAL用户表
                        if (!coeUserFlag && null != UserCache.getModel(userId)) {
                            awsUsers.add(userId);
                        }
                    }

                }
                // Same quota rule as the create branch, checked before the batch insert into the
                // CoE user table.
                if (!awsUsers.isEmpty()) {
                    // 校验用户数是否超过上限
                    CoeUser coeUserDao = new CoeUser();
                    int maxUser = Quota.getMaxCoEPALUser();
                    List<CoeUserModel> coeUsers = coeUserDao.getCoeUsers();
                    if( maxUser < (coeUsers.size() + awsUsers.size()) )
                        return ResponseObject.newWarnResponse("用户数已超过许可总数(许可最大用户数"+maxUser+")").toString();
                    coeUserDao.batchInsert(awsUsers, false);

                    if (SDK.getAppAPI().getPropertyBooleanValue("com.evvalio.apps.coe.pal", "IS_RECORD_OP_LOG", false)) {
                        CoEOpLogAPI.auditOkOp(_uc, "PAL小组管理", "update", "新建用户");
                    }
                }
                isOk = api.createCooperationMemebers(members);
                // 为用户生成隐藏角色
                if (isOk && !isOlderVersion) {
                    // Hidden roles are recreated only when the membership insert succeeded; as in
                    // creation, the return of createCooperationRoles does not change isOk.
                    List<CoeCooperationRoleModel> roleList = new ArrayList<>();
                    Timestamp now = new Timestamp(System.currentTimeMillis());
                    for (int i = 0; i < adminArr.size(); i++) {
                        String adminId = adminArr.getString(i);
                        CoeCooperationRoleModel roleModel = new CoeCooperationRoleModel(UUIDGener.getUUID(), teamId,
                                adminId, "", 3, "", "", "", _uc.getUID(), now,
                                _uc.getUID(), now, 1);
                        roleList.add(roleModel);
                    }
                    api.createCooperationRoles(roleList);
                }
                msg = "更新小组管理员信息";
                // Team permissions are replaced, not merged: all old rows go, and an empty
                // repository list leaves the team with none. Example: old [v1, v2] and submitted
                // [v2, v3] ends as [v2, v3].
                if (isOk) {
                    // 删除原数据权限
                    api.removeCooperationTeamPerms(teamId);

                    if (repositoryVerIds.size() > 0) {
                        // 保存数据权限
                        List<CoeCooperationTeamPermModel> perms = new ArrayList<>();
                        for (int i = 0; i < repositoryVerIds.size(); i++) {
                            CoeCooperationTeamPermModel perm = new CoeCooperationTeamPermModel(UUIDGener.getUUID(),
                                    teamId, repositoryVerIds.getString(i));
                            perms.add(perm);
                        }

                        isOk = api.createCooperationTeamPerms(perms);
                        msg = "更新小组数据权限信息";
                    }
                }
            }

            // Success refreshes the cached team info and records the update audit entry; failure
            // returns the label of the last attempted step.
            if (isOk) {
                if (SDK.getAppAPI().getPropertyBooleanValue("com.evvalio.apps.coe.pal", "IS_RECORD_OP_LOG", false)) {
                    CoEOpLogAPI.auditOkOp(_uc, "PAL小组管理", "update", "更新PAL小组");
                }
                CooperationCache.updateTeamInfo(teamId);
                return ResponseObject.newOkResponse().toString();
            } else {
                return ResponseObject.newErrResponse(msg + "，更新失败").toString();
            }
        }
    }

    /**
     * Returns the comma-joined display names of ids that are not CoE users but do exist in the
     * organization. Ids unknown to the org API are left out, and a null or empty array gives an
     * empty string. The CoE user ids go into a HashSet once, so each membership test is a set
     * lookup.
     */
    private String checkCoeUserValid(JSONArray adminArr) {
        if (adminArr == null || adminArr.size() == 0) {
            return "";
        }

        // getCoeUserMainRecodes(0, 0) is the same CoE user listing that the add-member dialog and
        // the user tree use.
        List<CoeUserModel> userList = CoeWorkSpaceDaoFactory.createCoeWorkSpace().getCoeUserMainRecodes(0, 0);

        Set<String> userIds = new HashSet<>();
        for (CoeUserModel user : userList) {
            userIds.add(user.getUserId());
        }
        List<String> result = new ArrayList<>();
        for (int i = 0; i < adminArr.size(); i++) {
            if (!userIds.contains(adminArr.getString(i))) {
                UserModel user = SDK.getORGAPI().getUser(adminArr.getString(i));
                if (user != null) {
                    result.add(user.getUserName());
                }
            }
        }

        return org.apache.commons.lang.StringUtils.join(result, ",");
    }

    /**
     * 查询小组管理列表
     *
     * @return
     */
    public String queryManageTeamInfoList() {
        // The built-in admin account sees every team of every active workspace; any other caller
        // sees only teams where they are an existing, not closed admin member. Rows come grouped
        // by workspace in the order getActiveCoeWorkSpaceData returns.
        ResponseObject ro = ResponseObject.newOkResponse();

        // 查询所有资产库
        CoeWorkSpaceWeb wsWeb = new CoeWorkSpaceWeb(_uc);
        List<CoeWorkSpaceModel> wsList = wsWeb.getActiveCoeWorkSpaceData();

        JSONArray result = new JSONArray();

        CoeCooperationTeamDao teamDao = new CoeCooperationTeamDao();
        CoeCooperationMemberDao memberDao = new CoeCooperationMemberDao();

        // 查询每个资产库下的小组信息
        for (CoeWorkSpaceModel wsModel : wsList) {
            // Teams are fetched per active workspace, yet isActiveWorkSpace is still checked on
            // each team's own wsId before any member lookups.
            List<CoeCooperationTeamModel> teamList = teamDao.getListByWsId(wsModel.getUUId());
            for (CoeCooperationTeamModel team : teamList) {
                // 取消无效资产库的小组
                if(!PALRepositoryQueryAPIManager.getInstance().isActiveWorkSpace(team.getWsId())){
                    continue;
                }
                String teamId = team.getId();

                // 查询小组管理员用户
                List<CoeCooperationMemberModel> memberList = memberDao.getManageUserList(teamId);

                // Admins whose org user is missing or closed are dropped, so such a user no longer
                // gives access to a team in this list.
                Map<String, UserModel> userMap = getTeamManageMemberList(memberList);

                if (!"admin".equals(_uc.getUID()) && !userMap.containsKey(_uc.getUID())) {
                    continue;
                }

                JSONObject obj = new JSONObject();
                obj.put("teamId", teamId);
                obj.put("teamName", team.getTeamName());
                obj.put("teamDesc", team.getTeamDesc());
                obj.put("teamLogo", JSONObject.parseObject(team.getTeamLogo()));
                obj.put("wsId", team.getWsId());
                obj.put("wsName", wsModel.getWsName());
                // admin is the joined admin names, isRun is true for status 0, and permStatus is
                // the number of permitted repository versions, queried once per team.
                obj.put("admin", mergeUser(userMap));
                obj.put("isRun", 0 == team.getTeamStatus() ? true : false);
                obj.put("createTime", UtilDate.dateFormat(team.getCreateTime()));
                obj.put("permStatus",
                        CoeCooperationAPIManager.getInstance().queryCooperationTeamPermVerIds(teamId).size());
                result.add(obj);
            }
        }

        ro.setData(result);
        return ro.toString();
    }

    /**
     * Maps each team id in the JSON array to its permitted version count. Empty ids are skipped,
     * and a repeated id overwrites its own entry with the same count.
     */
    public String queryManageTeamInfoPerm(String teamIds){
        JSONObject result = new JSONObject();
        JSONArray teamIdArr = JSONArray.parseArray(teamIds);
        for(int i = 0; i < teamIdArr.size(); i++){
            String teamId = teamIdArr.getString(i);
            if(UtilString.isNotEmpty(teamId)){
                result.put(teamId, CoeCooperationAPIManager.getInstance().queryCooperationTeamPermVerIds(teamId).size());
            }
        }
        ResponseObject ro = ResponseObject.newOkResponse();
        ro.setData(result);
        return ro.toString();
    }

    /**
     * Keyed by org UID, so a user with several admin memberships appears once; missing or closed
     * users are skipped. An empty result makes queryManageTeamInfoList skip the team for every
     * caller except the built-in admin.
     */
    private Map<String, UserModel> getTeamManageMemberList(List<CoeCooperationMemberModel> memberList) {

        Map<String, UserModel> result = new HashMap<>();
        for (CoeCooperationMemberModel member : memberList) {
            UserModel userModel = SDK.getORGAPI().getUser(member.getUserId());
            if (userModel == null || userModel.isClosed()) {
                continue;
            }
            result.put(userModel.getUID(), userModel);
        }
        return result;
    }

    /**
     * Sorts by user name descending (u2 compared with u1) before joining with the ideographic
     * comma. Example: users named A, C, B give C、B、A.
     */
    private String mergeUser(Map<String, UserModel> map) {
        List<String> result = new ArrayList<String>();

        List<UserModel> list = new ArrayList<UserModel>();
        for (Map.Entry<String, UserModel> entry : map.entrySet()) {
            list.add(entry.getValue());
        }

        list.sort((u1, u2) -> {
            return u2.getUserName().compareTo(u1.getUserName());
        });

        for (UserModel user : list) {
            result.add(user.getUserName());
        }
        return org.apache.commons.lang.StringUtils.join(result, "、");
    }

    /**
     * 查询已加入的小组列表
     *
     * @return
     */
    public String queryJoinedTeamList() {
        // Lists the caller's teams, ordered by the caller's saved ordering, leaving out teams
        // whose workspace is inactive.
        ResponseObject ro = ResponseObject.newOkResponse();

        CoeCooperationAPIManager api = CoeCooperationAPIManager.getInstance();
        List<CoeCooperationTeamModel> list = api.queryJoindTeamList(_uc.getUID(), false, true);

        // 小组排序功能
        String sortTeam = SDK.getPortalAPI().getUserProfileItem("com.evvalio.apps.coe.pal.cooperation", _uc.getUID(),
                "sort", "team");// 从数据库获取已排好的顺序
        // The saved order is the JSON array string written by sortTeam, and a team's rank is the
        // character position of its id in that string. Example: ["t2","t1"] gives t2 position 2
        // and t1 position 7, so t2 comes first; t3, not found, gets -1 and sorts after both. Two
        // absent teams compare as equal.
        if (UtilString.isNotEmpty(sortTeam)) {
            list.sort((c1, c2) -> {
                int index1 = sortTeam.indexOf(c1.getId());
                int index2 = sortTeam.indexOf(c2.getId());
                if (index1 == index2) {
                    return 0;
                } else if (index1 == -1) {
                    return 1;
                } else if (index2 == -1) {
                    return -1;
                }
                return index1 - index2;
            });
        }

        List<CooperationManageMainTeamDto> result = new ArrayList<>();
        for (CoeCooperationTeamModel model : list) {
            // 取消无效资产库的小组
            if(!PALRepositoryQueryAPIManager.getInstance().isActiveWorkSpace(model.getWsId())){
                continue;
            }
            // Each DTO carries whether the caller manages the team and whether its status equals
            // TEAM_STATUS_RUN.
            boolean isTeamManage = api.isTeamManager(model.getId(), _uc.getUID());
            CooperationManageMainTeamDto dto = new CooperationManageMainTeamDto(model.getId(), model.getTeamName(),
                    JSONObject.parseObject(model.getTeamLogo()),
                    model.getTeamStatus() == CoeCooperationConst.TEAM_STATUS_RUN, isTeamManage);
            result.add(dto);
        }
        ro.setData(JSON.toJSON(result));
        return ro.toString();
    }

    /**
     * 小组排序
     *
     * @param teamIds
     * @return
     */
    public String sortTeam(String teamIds) {
        // Parsing and re-serializing teamIds stores it in fastjson's compact array form, which is
        // the string queryJoinedTeamList searches; input that fails to parse ends the call before
        // anything is stored.
        ResponseObject ro = ResponseObject.newOkResponse();

        SDK.getPortalAPI().setUserProfileItem("com.evvalio.apps.coe.pal.cooperation", _uc.getUID(), "sort", "team",
                JSONArray.parseArray(teamIds).toJSONString());

        if (SDK.getAppAPI().getPropertyBooleanValue("com.evvalio.apps.coe.pal", "IS_RECORD_OP_LOG", false)) {
            CoEOpLogAPI.auditOkOp(_uc, "PAL小组管理", "update", "更新PAL小组排序");
        }

        return ro.toString();
    }

    /**
     * 更新小组信息
     *
     * @param data
     * @return
     */
    public String updateTeamInfo(String data) {
        // Edits only the descriptive fields; the workspace id comes from the stored team, so
        // admins, workspace and permissions stay untouched. On success the parsed request is
        // echoed back as data.
        ResponseObject ro = ResponseObject.newOkResponse();

        JSONObject dataObj = JSONObject.parseObject(data);
        String teamId = dataObj.getString("teamId");
        String teamName = dataObj.getString("teamName");
        String category = dataObj.getString("category");
        String teamDesc = dataObj.getString("teamDesc");
        String teamLogo = dataObj.getString("teamLogo");

        CoeCooperationAPIManager api = CoeCooperationAPIManager.getInstance();
        CoeCooperationTeamModel team = api.queryCooperationTeamById(teamId);

        boolean isOk = api.updateCooperationTeam(teamId, teamName, category, teamDesc, teamLogo, team.getWsId(),
                _uc.getUID());
        if (isOk) {
            if (SDK.getAppAPI().getPropertyBooleanValue("com.evvalio.apps.coe.pal", "IS_RECORD_OP_LOG", false)) {
                CoEOpLogAPI.auditOkOp(_uc, "PAL小组管理", "update", "更新PAL小组");
            }
            ro.setData(dataObj);
            return ro.toString();
        } else {
            return ResponseObject.newErrResponse("保存失败").toString();
        }
    }

    /**
     * 更新小组状态
     *
     * @param teamId
     * @param status
     * @return
     */
    public String updateTeamStatus(String teamId, int status) {
        // Only 0 and 1 pass; 0 is the value the listing methods read as running. The team must
        // exist before the status write is attempted.
        if (status != 0 && status != 1) {
            return ResponseObject.newErrResponse("保存失败，参数错误").toString();
        }
        CoeCooperationAPIManager api = CoeCooperationAPIManager.getInstance();

        CoeCooperationTeamModel team = api.queryCooperationTeamById(teamId);
        if (team == null) {
            return ResponseObject.newErrResponse("保存失败，小组不存在").toString();
        }

        boolean isOk = api.updateCooperationTeamStatus(teamId, status);
        if (isOk) {
            if (SDK.getAppAPI().getPropertyBooleanValue("com.evvalio.apps.coe.pal", "IS_RECORD_OP_LOG", false)) {
                CoEOpLogAPI.auditOkOp(_uc, "PAL小组管理", "update", "更新PAL小组");
            }
            return ResponseObject.newOkResponse().toString();
        } else {
            return ResponseObject.newErrResponse("保存失败").toString();
        }
    }

    /**
     * 删除小组
     *
     * @param teamId
     * @return
     */
    public String removeTeam(String teamId) {

        // Only a team manager may dissolve a team; the whole removal is delegated to
        // removeAllCooperationByTeamId, and the audit entry follows it.
        CoeCooperationAPIManager api = CoeCooperationAPIManager.getInstance();
        CoeCooperationTeamModel team = api.queryCooperationTeamById(teamId);
        if (team == null) {
            return ResponseObject.newErrResponse("保存失败，小组不存在").toString();
        }

        // 校验用户权限
        if (!api.isTeamManager(teamId, _uc.getUID())) {
            return ResponseObject.newErrResponse("无权限解散小组").toString();
        }

        api.removeAllCooperationByTeamId(teamId);

        if (SDK.getAppAPI().getPropertyBooleanValue("com.evvalio.apps.coe.pal", "IS_RECORD_OP_LOG", false)) {
            CoEOpLogAPI.auditOkOp(_uc, "PAL小组管理", "delete", "删除PAL小组");
        }

        return ResponseObject.newOkResponse().toString();
    }

    /**
     * 退出小组
     *
     * @param teamId
     * @return
     */
    public String exitTeam(String teamId) {
        // A manager cannot leave as the only admin user. Example: admins [me] is refused, admins
        // [me, other] lets me leave. Callers who are not managers leave without this check.
        CoeCooperationAPIManager api = CoeCooperationAPIManager.getInstance();

        CoeCooperationTeamModel team = api.queryCooperationTeamById(teamId);
        if (team == null) {
            return ResponseObject.newErrResponse("退出失败，小组不存在").toString();
        }

        // 校验用户
        if (api.isTeamManager(teamId, _uc.getUID())) {
            List<String> managerUserList = api.queryCooperationAdminUsers(teamId);
            if (managerUserList.size() == 1) {
                return ResponseObject.newErrResponse("要求管理员用户不能少于一名，请指定其他用户为小组管理员之后再退出！").toString();
            }
        }

        api.removeCooperationMemeber(teamId, _uc.getUID());
        return ResponseObject.newOkResponse().toString();
    }

    /**
     * 查询小组管理页面详细信息
     *
     * @param teamId
     * @return
     */
    public String queryTeamDetail(String teamId) {
        // Builds the team detail page data with one entry per member, merged across that member's
        // roles.
        CoeCooperationAPIManager api = CoeCooperationAPIManager.getInstance();

        CoeCooperationTeamModel team = api.queryCooperationTeamById(teamId);
        if (team == null) {
            return ResponseObject.newErrResponse("查询失败，小组不存在").toString();
        }
        // Besides the team fields, the detail carries the caller's UID and manager flag; isRun
        // mirrors status 0, and the workspace name is looked up through CoeWorkSpace.
        CooperationManageListTeamDetailDto detailDto = new CooperationManageListTeamDetailDto();
        detailDto.setUserId(_uc.getUID());
        detailDto.setTeamId(team.getId());
        detailDto.setTeamName(team.getTeamName());
        detailDto.setTeamDesc(team.getTeamDesc());
        detailDto.setRun(0 == team.getTeamStatus());
        detailDto.setTeamLogo(JSONObject.parseObject(team.getTeamLogo()));
        detailDto.setTeamManager(api.isTeamManager(team.getId(), _uc.getUID()));
        detailDto.setWsId(team.getWsId());
        detailDto.setWsName(new CoeWorkSpace().getInstance(team.getWsId()).getWsName());
        detailDto.setMembers(new ArrayList<CooperationManageListTeamMemberDto>());

        Map<String, CoeCooperationRoleModel> roleMap = new HashMap<>();
        // userMap merges a user's several membership rows into one DTO: plain fields are
        // overwritten by each row, while role ids, names and types accumulate. roleMap caches role
        // lookups for this call, so a role shared by many members is loaded once.
        Map<String, CooperationManageListTeamMemberDto> userMap = new HashMap<>();

        List<CoeCooperationMemberModel> members = api.queryCooperationTeamMemberList(teamId);
        for (CoeCooperationMemberModel member : members) {
            // Members whose org user no longer exists are left out of the detail.
            UserModel user = SDK.getORGAPI().getUser(member.getUserId());
            if (user != null) {
                CooperationManageListTeamMemberDto dto = userMap.get(user.getUID());
                if (null == dto) {
                    dto = new CooperationManageListTeamMemberDto();
                }
                dto.setUserName(user.getUserName());
                dto.setClose(user.isClosed());
                dto.setEmail(user.getEmail());
                dto.setDeptId(user.getDepartmentId());
                dto.setDeptName(SDK.getORGAPI().getDepartmentById(user.getDepartmentId()).getName());
                dto.setTeamId(teamId);
                dto.setTeamName(team.getTeamName());
                dto.setUserId(member.getUserId());
                dto.setRoleId(member.getRoleId());
                dto.getRoleIds().add(member.getRoleId());

                CoeCooperationRoleModel role;
                if (roleMap.containsKey(member.getRoleId())) {
                    role = roleMap.get(member.getRoleId());
                } else {
                    // The role is cached under its own id, which equals the member's role id used
                    // as the lookup key.
                    role = api.queryCooperationRole(member.getRoleId());
                    roleMap.put(role.getId(), role);
                }
                dto.addRoleName(role.getRoleName());
                dto.getRoleTypes().add(role.getRoleType());
                // Each DTO also carries the IsOlderVersion mode and whether the user owns a
                // user-level hidden role in this team.
                dto.setIsOlderVersion(SDK.getAppAPI().getPropertyBooleanValue("com.evvalio.apps.coe.pal",
                        "IsOlderVersion", true));
                dto.setHasUserPerm(
                        new CoeCooperationRoleDao().getCooperationHideRoleByRoleName(teamId, member.getUserId()) != null
                                ? true
                                : false);
                userMap.put(user.getUID(), dto);
            }
        }

        detailDto.getMembers().addAll(userMap.values());

        // 排序
        detailDto.getMembers().sort((c1, c2) -> {
            // Members are ordered by the DTO's role type ascending, then by user name in natural
            // string order. Example: types 0 and 2 put the type 0 member first; equal types fall
            // back to names.
            int index = c1.getRoleType() - c2.getRoleType();
            if (index != 0) {
                return index;
            }
            return c1.getUserName().compareTo(c2.getUserName());
        });

        ResponseObject ro = ResponseObject.newOkResponse();
        ro.setData(JSON.toJSON(detailDto));
        return ro.toString();
    }

    /**
     * 查询角色数据
     *
     * @param teamId
     * @param userIds
     * @return
     */
    public String queryRoleData(String teamId, String userIds) {
        // Returns the team's visible roles for the role picker together with the roles the given
        // users already hold.
        CoeCooperationAPIManager api = CoeCooperationAPIManager.getInstance();

        CoeCooperationTeamModel team = api.queryCooperationTeamById(teamId);
        if (team == null) {
            return ResponseObject.newErrResponse("查询失败，小组不存在").toString();
        }
        JSONArray roleIds = new JSONArray();
        JSONArray userArr = JSONArray.parseArray(userIds);

        CoeCooperationMemberDao memberDao = new CoeCooperationMemberDao();
        // roleIds collects every role held by any given user, duplicates included. Example: u1
        // holds r1 and r2, u2 holds r1, giving [r1, r2, r1]; users without memberships add
        // nothing.
        for (int i = 0; i < userArr.size(); i++) {
            List<CoeCooperationMemberModel> teamRoles = memberDao.getTeamRolesByUser(teamId, userArr.getString(i));

            if (teamRoles == null || teamRoles.isEmpty()) {
                continue;
            }

            for (CoeCooperationMemberModel teamRole : teamRoles) {
                roleIds.add(teamRole.getRoleId());
            }
        }

        List<CooperationRoleDto> dtoList = new ArrayList<>();

        List<CoeCooperationRoleModel> list = api.queryCooperationRoleList(teamId);

        final boolean isOlderVersion = SDK.getAppAPI().getPropertyBooleanValue("com.evvalio.apps.coe.pal",
                "IsOlderVersion", true);

        // The icon code is chosen by role type, with separate codes for manager, designer and
        // visitor and a fallback for any other type. The DTO is filled before the hidden-role
        // test, so hidden roles are dropped only afterwards.
        for (CoeCooperationRoleModel role : list) {
            CooperationRoleDto dto = new CooperationRoleDto();
            dto.setRoleId(role.getId());
            dto.setRoleName(role.getRoleName());
            dto.setRoleDesc(role.getRoleDesc());
            dto.setRoleType(role.getRoleType());
            dto.setIcon(role.getRoleType() == CoeCooperationConst.ROLE_TYPE_MANAGER ? "&#xe615;"
                    : (role.getRoleType() == CoeCooperationConst.ROLE_TYPE_DESIGNER ? "&#xe729;"
                    : (role.getRoleType() == CoeCooperationConst.ROLE_TYPE_VISITOR ? "&#xe60e;" : "&#xe625;")));

            // 用户级隐藏角色不显示
            if (role.getIsUser() == 1) {
                continue;
            }
            dtoList.add(dto);
        }

        ResponseObject ro = ResponseObject.newOkResponse();
        ro.put("roleData", JSON.toJSON(dtoList));
        ro.put("roleIds", roleIds);
        ro.put("isOlderVersion", isOlderVersion);
        return ro.toString();
    }

    /**
     * 更新用户角色
     *
     * @param data
     * @return
     */
    public String saveUserUpdateRole(String data) {
        // Reassigns roles for a batch of users in one team while keeping at least one admin, then
        // refreshes the cached team info.
        ResponseObject ro = ResponseObject.newOkResponse();

        JSONObject dataObj = JSONObject.parseObject(data);
        String teamId = dataObj.getString("teamId");
        JSONArray userIds = dataObj.getJSONArray("userIds");

        CoeCooperationAPIManager api = CoeCooperationAPIManager.getInstance();

        CoeCooperationTeamModel team = api.queryCooperationTeamById(teamId);
        if (team == null) {
            return ResponseObject.newErrResponse("保存失败，小组不存在").toString();
        }

        final boolean isOlderVersion = SDK.getAppAPI().getPropertyBooleanValue("com.evvalio.apps.coe.pal",
                "IsOlderVersion", true);

        // Newer mode takes a roleId array, allowing several roles per user; older mode a single
        // roleId string.
        if (!isOlderVersion) {
            JSONArray roleIds = dataObj.getJSONArray("roleId");

            // 校验角色类型，遇到管理员角色时停止校验，否则要求组内至少保留一名管理员
            CoeCooperationRoleDao roleDao = new CoeCooperationRoleDao();
            // The admin check sits inside the role loop, which stops at the first manager role;
            // each non-manager role before it repeats the same check. So the check applies
            // whenever the first role is not a manager role. Example: [designer, manager] is
            // checked, [manager, designer] is not, and an empty array skips it.
            for (int i = 0; i < roleIds.size(); i++) {
                String roleId = roleIds.getString(i);
                CoeCooperationRoleModel role = roleDao.getInstance(roleId);
                if (role.getRoleType() == CoeCooperationConst.ROLE_TYPE_MANAGER) {
                    break;
                }
                // flag turns true as soon as one current admin is not among the users being
                // changed, so an admin would remain. Example: admins [a, b] with userIds [a]
                // passes; userIds [a, b] is refused.
                boolean flag = false;
                List<String> adminUsers = api.queryCooperationAdminUsers(teamId);
                for (String adminUser : adminUsers) {
                    if (userIds.contains(adminUser)) {
                        continue;
                    }
                    flag = true;
                    break;
                }
                if (!flag) {
                    return ResponseObject.newErrResponse("不允许修改，小组中必须至少存在一位管理员用户").toString();
                }
            }
            Timestamp now = new Timestamp(System.currentTimeMillis());
            // 更新用户角色
            List<CoeCooperationMemberModel> memberList = new ArrayList<>();
            // Each user's memberships are removed first, then one membership per submitted role is
            // built and all are inserted in one batch. With an empty roleIds the users end with no
            // memberships in the team.
            for (int i = 0; i < userIds.size(); i++) {
                api.removeCooperationMemeber(teamId, userIds.getString(i));

                for (int j = 0; j < roleIds.size(); j++) {
                    String roleId = roleIds.getString(j);
                    CoeCooperationMemberModel memberModel = new CoeCooperationMemberModel(UUIDGener.getUUID(), teamId,
                            userIds.getString(i), roleId, _uc.getUID(), now, _uc.getUID(), now);
                    memberList.add(memberModel);
                }
            }
            api.createCooperationMemebers(memberList);
        } else {
            // Older mode runs the admin check only when the single role is not a manager role,
            // then changes each user's role in place with updateCooperationUserRole.
            String roleId = dataObj.getString("roleId");

            // 校验角色类型，若不是管理员角色，则要求组内至少保留一名管理员
            CoeCooperationRoleDao roleDao = new CoeCooperationRoleDao();
            CoeCooperationRoleModel role = roleDao.getInstance(roleId);
            if (role.getRoleType() != CoeCooperationConst.ROLE_TYPE_MANAGER) {
                boolean flag = false;
                List<String> adminUsers = api.queryCooperationAdminUsers(teamId);
                for (String adminUser : adminUsers) {
                    if (userIds.contains(adminUser)) {
                        continue;
                    }
                    flag = true;
                    break;
                }
                if (!flag) {
                    return ResponseObject.newErrResponse("不允许修改，小组中必须至少存在一位管理员用户").toString();
                }
            }
            // 更新用户角色
            for (int i = 0; i < userIds.size(); i++) {
                api.updateCooperationUserRole(teamId, userIds.getString(i), roleId, _uc.getUID());
            }
        }

        // Both modes refresh the cached team info after their writes.
        CooperationCache.updateTeamInfo(teamId);

        return ro.toString();
    }

    /**
     * 角色更新/创建 数据
     *
     * @param roleId
     * @return
     */
    public String queryRoleUpdateData(String teamId, String roleId) {

        // Without roleId this is create mode and returns empty values with roleType 3; with roleId
        // the stored role fills every field, and an unknown id is an error.
        ResponseObject ro = ResponseObject.newOkResponse();

        CoeCooperationAPIManager api = CoeCooperationAPIManager.getInstance();

        CoeCooperationTeamModel team = api.queryCooperationTeamById(teamId);
        if (team == null) {
            return ResponseObject.newErrResponse("查询失败，小组不存在").toString();
        }

        String wsId = team.getWsId();

        String roleName = "";
        String roleDesc = "";
        int roleType = 3;

        List<JSONObject> appPermOpts = new ArrayList<>();
        JSONArray actionPermOpts = new JSONArray();

        boolean isAllDataPerm = false;
        List<String> dataPerm = new ArrayList<>();
        Map<String, List<String>> dataActionPerm = new HashMap<>();
        JSONArray dataActionPermOpts = new JSONArray();
        List<String> dataPermTextList = new ArrayList<>();

        boolean isAllAppPerm = false;
        List<String> appPerm = new ArrayList<>();

        List<String> actionPerm = new ArrayList<>();

        // App options put the app title in value and its id in label, the reverse of the
        // label/value use elsewhere in this class.
        List<CooperationAppProfile> appList = CooperationAppManager.getList();
        for (CooperationAppProfile profile : appList) {
            JSONObject appObj = new JSONObject();
            appObj.put("value", profile.getTitle());
            appObj.put("label", profile.getId());
            appPermOpts.add(appObj);
        }

        final boolean isOlderVersion = SDK.getAppAPI().getPropertyBooleanValue("com.evvalio.apps.coe.pal",
                "IsOlderVersion", true);
        // 旧版角色操作权限设置
        if (isOlderVersion) {
            // Older roles choose w, d and v for the whole role. Newer roles choose createProcess
            // and batch for the role, and w, d and v per repository version through
            // dataActionPermOpts.
            JSONObject actionObj1 = new JSONObject();
            actionObj1.put("value", "新增、修改");
            actionObj1.put("label", "w");
            JSONObject actionObj2 = new JSONObject();
            actionObj2.put("value", "删除");
            actionObj2.put("label", "d");
            JSONObject actionObj3 = new JSONObject();
            actionObj3.put("value", "版本管理");
            actionObj3.put("label", "v");
            actionPermOpts.add(actionObj1);
            actionPermOpts.add(actionObj2);
            actionPermOpts.add(actionObj3);
        }
        // 新版角色操作权限设置
        else {
            JSONObject actionObj1 = new JSONObject();
            actionObj1.put("value", "新建流程");
            actionObj1.put("label", "createProcess");
            JSONObject actionObj2 = new JSONObject();
            actionObj2.put("value", "批量创建/替换");
            actionObj2.put("label", "batch");
            actionPermOpts.add(actionObj1);
            actionPermOpts.add(actionObj2);

            JSONObject actionObj3 = new JSONObject();
            actionObj3.put("value", "编辑");
            actionObj3.put("label", "w");
            JSONObject actionObj4 = new JSONObject();
            actionObj4.put("value", "删除");
            actionObj4.put("label", "d");
            JSONObject actionObj5 = new JSONObject();
            actionObj5.put("value", "版本管理");
            actionObj5.put("label", "v");
            dataActionPermOpts.add(actionObj3);
            dataActionPermOpts.add(actionObj4);
            dataActionPermOpts.add(actionObj5);
        }

        if (!UtilString.isEmpty(roleId)) {
            CoeCooperationRoleDao roleDao = new CoeCooperationRoleDao();
            CoeCooperationRoleModel role = roleDao.getInstance(roleId);
            if (role == null) {
                return ResponseObject.newErrResponse("角色不存在").toString();
            }
            roleName = role.getRoleName();
            roleDesc = role.getRoleDesc();
            roleType = role.getRoleType();

            // all is matched case-insensitively, and when it matches no per-version rows are read.
            isAllDataPerm = "all".equalsIgnoreCase(role.getDataPerm());
            if (!isAllDataPerm) {
                // dataPerm returns every stored version id, but dataPermText names only in-use
                // repositories whose version is still in the team's permitted set, so the text can
                // list fewer entries than dataPerm; one version may name several rows.
                Set<String> teamPermVerIds = CooperationUtil.getPermRepositoryVersionIds(wsId, teamId, null, null);
                dataPerm = api.queryCooperationRoleDataPerms(teamId, roleId);
                for (String palVersionId : dataPerm) {
                    if (teamPermVerIds.contains(palVersionId)) {
                        List<PALRepositoryModel> palRepositoryModels = PALRepositoryCache.getByVersionId(palVersionId);
                        if (palRepositoryModels != null) {
                            for (PALRepositoryModel palModel : palRepositoryModels) {
                                if (palModel.isUse()) {
                                    dataPermTextList.add(palModel.getName());
                                }
                            }
                        }
                    }
                }
                // Each newer-mode row stores a comma-separated action list, which becomes a list
                // keyed by version id; a null or empty value becomes an empty list. Example: w,d
                // on v1 gives {v1: [w, d]}. A repeated version id keeps the last row's list.
                if (!isOlderVersion) {
                    List<CoeCooperationRolePermModel> rolePermModels = api.queryCooperationRoleDataPermList(teamId,
                            roleId);
                    for (CoeCooperationRolePermModel rolePermModel : rolePermModels) {
                        if(rolePermModel.getActionPerm() != null
                                && !StringUtils.isEmpty(rolePermModel.getActionPerm())){
                            dataActionPerm.put(rolePermModel.getPalVersionId(),
                                    Arrays.asList(rolePermModel.getActionPerm().split(",").clone()));
                        } else {
                            dataActionPerm.put(rolePermModel.getPalVersionId(), new ArrayList<>());
                        }
                    }
                }
            }
            // App permission is all or a comma list, and an empty string leaves appPerm empty.
            // actionPerm is split the same way, for example w,v gives [w, v].
            isAllAppPerm = "all".equalsIgnoreCase(role.getAppPerm());
            if (!isAllAppPerm) {
                String appPermsStr = role.getAppPerm();
                if (UtilString.isNotEmpty(appPermsStr)) {
                    appPerm = Arrays.asList(appPermsStr.split(","));
                }
            }
            String actionPermsStr = role.getActionPerm();
            if (UtilString.isNotEmpty(actionPermsStr)) {
                actionPerm = Arrays.asList(actionPermsStr.split(","));
            }
        }
        ro.put("wsId", wsId);
        ro.put("isOlderVersion", isOlderVersion);
        ro.put("roleName", roleName);
        ro.put("roleDesc", roleDesc);
        ro.put("roleType", roleType);
        ro.put("appPermOpts", appPermOpts);
        ro.put("actionPermOpts", actionPermOpts);
        ro.put("isAllDataPerm", isAllDataPerm);
        ro.put("isAllAppPerm", isAllAppPerm);
        ro.put("dataPerm", dataPerm);
        ro.put("dataActionPerm", dataActionPerm);
        ro.put("dataActionPermOpts", dataActionPermOpts);
        ro.put("appPerm", appPerm);
        ro.put("actionPerm", actionPerm);
        ro.put("dataPermText", org.apache.commons.lang.StringUtils.join(dataPermTextList, ","));
        return ro.toString();
    }

    public String queryHideRoleUpdateData(String teamId, String userid) {

        // Same dialog data as queryRoleUpdateData, but for the user's hidden role found by team
        // and user id, always in the newer layout whatever IsOlderVersion says. roleName is the
        // user's display name from UserCache.
        ResponseObject ro = ResponseObject.newOkResponse();

        CoeCooperationAPIManager api = CoeCooperationAPIManager.getInstance();

        CoeCooperationTeamModel team = api.queryCooperationTeamById(teamId);
        if (team == null) {
            return ResponseObject.newErrResponse("查询失败，小组不存在").toString();
        }

        String wsId = team.getWsId();
        String roleDesc = "";
        int roleType = 3;

        List<JSONObject> appPermOpts = new ArrayList<>();
        JSONArray actionPermOpts = new JSONArray();

        boolean isAllDataPerm = false;
        List<String> dataPerm = new ArrayList<>();
        Map<String, List<String>> dataActionPerm = new HashMap<>();
        JSONArray dataActionPermOpts = new JSONArray();
        List<String> dataPermTextList = new ArrayList<>();

        boolean isAllAppPerm = false;
        List<String> appPerm = new ArrayList<>();

        List<String> actionPerm = new ArrayList<>();

        List<CooperationAppProfile> appList = CooperationAppManager.getList();
        for (CooperationAppProfile profile : appList) {
            JSONObject appObj = new JSONObject();
            appObj.put("value", profile.getTitle());
            appObj.put("label", profile.getId());
            appPermOpts.add(appObj);
        }

        JSONObject actionObj1 = new JSONObject();
        actionObj1.put("value", "新建流程");
        actionObj1.put("label", "createProcess");
        JSONObject actionObj2 = new JSONObject();
        actionObj2.put("value", "批量创建/替换");
        actionObj2.put("label", "batch");
        actionPermOpts.add(actionObj1);
        actionPermOpts.add(actionObj2);

        JSONObject actionObj3 = new JSONObject();
        actionObj3.put("value", "编辑");
        actionObj3.put("label", "w");
        JSONObject actionObj4 = new JSONObject();
        actionObj4.put("value", "删除");
        actionObj4.put("label", "d");
        JSONObject actionObj5 = new JSONObject();
        actionObj5.put("value", "版本管理");
        actionObj5.put("label", "v");
        dataActionPermOpts.add(actionObj3);
        dataActionPermOpts.add(actionObj4);
        dataActionPermOpts.add(actionObj5);

        CoeCooperationRoleDao roleDao = new CoeCooperationRoleDao();

        // A user without a hidden role in this team has no user-level permissions to edit, so the
        // request ends with an error.
        CoeCooperationRoleModel role = roleDao.getCooperationHideRoleByRoleName(teamId, userid);
        if (role == null) {
            return ResponseObject.newErrResponse("用户权限不存在").toString();
        }
        roleDesc = role.getRoleDesc();
        roleType = role.getRoleType();

        // Data permission handling matches the newer mode of queryRoleUpdateData, using the hidden
        // role's id.
        isAllDataPerm = "all".equalsIgnoreCase(role.getDataPerm());
        if (!isAllDataPerm) {
            Set<String> teamPermVerIds = CooperationUtil.getPermRepositoryVersionIds(wsId, teamId, null, null);
            dataPerm = api.queryCooperationRoleDataPerms(teamId, role.getId());
            for (String palVersionId : dataPerm) {
                if (teamPermVerIds.contains(palVersionId)) {
                    List<PALRepositoryModel> palRepositoryModels = PALRepositoryCache.getByVersionId(palVersionId);
                    if (palRepositoryModels != null) {
                        for (PALRepositoryModel palModel : palRepositoryModels) {
                            if (palModel.isUse()) {
                                dataPermTextList.add(palModel.getName());
                            }
                        }
                    }
                }
            }
            List<CoeCooperationRolePermModel> rolePermModels = api.queryCooperationRoleDataPermList(teamId,
                    role.getId());
            for (CoeCooperationRolePermModel rolePermModel : rolePermModels) {
                if(rolePermModel.getActionPerm() != null
                        && !StringUtils.isEmpty(rolePermModel.getActionPerm())){
                    dataActionPerm.put(rolePermModel.getPalVersionId(),
                            Arrays.asList(rolePermModel.getActionPerm().split(",").clone()));
                } else {
                    dataActionPerm.put(rolePermModel.getPalVersionId(), new ArrayList<>());
                }
            }

        }
        isAllAppPerm = "all".equalsIgnoreCase(role.getAppPerm());
        if (!isAllAppPerm) {
            String appPermsStr = role.getAppPerm();
            if (UtilString.isNotEmpty(appPermsStr)) {
                appPerm = Arrays.asList(appPermsStr.split(","));
            }
        }
        String actionPermsStr = role.getActionPerm();
        if (UtilString.isNotEmpty(actionPermsStr)) {
            actionPerm = Arrays.asList(actionPermsStr.split(","));
        }
        ro.put("wsId", wsId);
        ro.put("roleId", role.getId());
        ro.put("userid", userid);
        ro.put("isUser", role.getIsUser());
        ro.put("roleName", UserCache.getModel(userid).getUserName());
        ro.put("roleDesc", roleDesc);
        ro.put("roleType", roleType);
        ro.put("appPermOpts", appPermOpts);
        ro.put("actionPermOpts", actionPermOpts);
        ro.put("isAllDataPerm", isAllDataPerm);
        ro.put("isAllAppPerm", isAllAppPerm);
        ro.put("dataPerm", dataPerm);
        ro.put("dataActionPerm", dataActionPerm);
        ro.put("dataActionPermOpts", dataActionPermOpts);
        ro.put("appPerm", appPerm);
        ro.put("actionPerm", actionPerm);
        // teamPermFileSize comes from CooperationCache, so it reflects the team info as of its
        // last updateTeamInfo refresh.
        ro.put("teamPermFileSize", CooperationCache.getTeamInfo(teamId).getVersionIds().size());
        ro.put("dataPermText", org.apache.commons.lang.StringUtils.join(dataPermTextList, ","));

        return ro.toString();
    }

    /**
     * @param wsId ：资产库id
     * @param teamId ：小组id，若为空，则查询所有有效数据
     * @param pid ：父级id，若为空，则查询root层级数据
     * @param categorys
     * @return
     */
    public String queryCooperationTeamRepositoryTree(String wsId, String teamId, String pid, String categorys) {
        // An empty pid requests the root level filtered by categorys; any other pid requests that
        // node's children, where categorys is not used. The two query methods take teamId in
        // different argument positions.
        ResponseObject ro = ResponseObject.newOkResponse();
        if (UtilString.isEmpty(pid)) {
            ro.setData(CooperationQueryAPIManager.getInstance().getPalRepositoryTreeRoot(wsId, categorys, teamId));
        } else {
            ro.setData(
                    CooperationQueryAPIManager.getInstance().getUsedPalRepositoryTreeDataByPidNew(wsId, teamId, pid));
        }
        return ro.toString();
    }

    /**
     * 资产目录搜索
     *
     * @param teamId
     * @param rootId
     * @param categorys
     * @param name
     * @return
     */
    public String searchCooperationTeamRepositoryTreeData(String wsId, String teamId, String rootId, String categorys,
                                                          String name) {
        // Searches repositories by name within the workspace and returns each hit with its
        // permitted ancestor path.
        ResponseObject ro = ResponseObject.newOkResponse();

        List<PALRepositoryModel> list = new ArrayList<>();

        // Candidates are all descendants of rootId when one is given, otherwise every repository
        // in the workspace; idSet is handed to getAllChildrenModelsByPid for its traversal.
        if (!UtilString.isEmpty(rootId)) {
            Set<String> idSet = new HashSet<>();
            PALRepositoryCache.getAllChildrenModelsByPid(wsId, rootId, list, idSet);
        } else {
            Iterator<PALRepositoryModel> iterator = PALRepositoryCache.getByWsId(wsId);
            while (iterator.hasNext()) {
                list.add(iterator.next());
            }
        }
        List<PALRepositoryModel> tempList = new ArrayList<>();
        // Keeps in-use repositories whose name contains the search text, upper-casing both sides.
        // Example: searching ab matches Lab Review because AB occurs in LAB REVIEW.
        for (PALRepositoryModel model : list) {
            if (!model.isUse()) {
                continue;
            }
            if (!model.getName().toUpperCase().contains(name.toUpperCase())) {
                continue;
            }
            tempList.add(model);
        }
        list = tempList;

        // Category filtering is a substring test on the raw categorys string, not on a split list.
        // Example: categorys a,b keeps a model whose category is a.
        if (!UtilString.isEmpty(categorys)) {
            List<PALRepositoryModel> tempList2 = new ArrayList<>();
            for (PALRepositoryModel model : list) {
                if (!categorys.contains(model.getMethodCategory())) {
                    continue;
                }
                tempList2.add(model);
            }
            list = tempList2;
        }

        // Permitted version ids are computed even without a team because the path building below
        // uses them; the membership filter applies only when teamId is set.
        Set<String> versionIds = CooperationUtil.getPermRepositoryVersionIds(wsId, teamId, null, null);

        if (!UtilString.isEmpty(teamId)) {
            List<PALRepositoryModel> tempList3 = new ArrayList<>();
            for (PALRepositoryModel model : list) {
                if (!versionIds.contains(model.getVersionId())) {
                    continue;
                }

                tempList3.add(model);
            }
            list = tempList3;
        }

        List<JSONObject> result = new ArrayList<JSONObject>();

        for (PALRepositoryModel model : list) {
            List<String> names = new ArrayList<String>();
            List<String> path = new ArrayList<String>();

            // A path node that is cached and permitted adds its name to pathName and its version
            // id to path; any other node with an id shorter than 36 characters adds only its id to
            // path, and the rest are skipped. Example: nodes [x with a short id, A permitted with
            // version vA] give pathName A and path x,vA.
            JSONArray repositoryPathData = CoeProcessLevelUtil.getRepositoryPath(model.getId());
            for (int i = 0; i < repositoryPathData.size(); i++) {
                JSONObject currObj = repositoryPathData.getJSONObject(i);
                PALRepositoryModel currModel = PALRepositoryCache.getCache().get(currObj.getString("id"));

                if (currModel != null && versionIds.contains(currModel.getVersionId())) {
                    names.add(currModel.getName());
                    path.add(currModel.getVersionId());
                } else if (currObj.getString("id").length() < 36) { // id长度小于36的节点直接加入路径
                    path.add(currObj.getString("id"));
                }

            }

            JSONObject object = new JSONObject();
            object.put("pathName", org.apache.commons.lang.StringUtils.join(names, ">"));
            object.put("path", org.apache.commons.lang.StringUtils.join(path, ","));
            object.put("id", model.getId());
            object.put("name", model.getName());
            object.put("versionId", model.getVersionId());
            result.add(object);
        }

        // Results are ordered by name descending, ignoring case. Example: alpha, Beta, gamma come
        // out as gamma, Beta, alpha.
        Collections.sort(result, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject o1, JSONObject o2) {
                return o2.getString("name").compareToIgnoreCase(o1.getString("name"));
            }
        });

        ro.setData(result);

        return ro.toString();
    }

    /**
     * 资产目录树下所有子节点搜索
     *
     * @param teamId
     * @param pid
     * @return
     */
    public String searchCooperationTeamRepositoryAllChildrenData(String wsId, String teamId, String pid) {
        // Returns the permitted version ids below a node, or across the whole workspace, as a flat
        // array.
        JSONArray result = new JSONArray();

        Set<String> versionIds = CooperationUtil.getPermRepositoryVersionIds(wsId, teamId, null, null);

        // 若pid为空，则查询所有有版本数据
        if (StringUtils.isNotEmpty(pid)) {
            // With a pid, each in-use descendant whose version id is permitted contributes that
            // id, and rows sharing a version can add it more than once.
            List<PALRepositoryModel> list = new ArrayList<>();

            Set<String> idSet = new HashSet<>();
            PALRepositoryCache.getAllChildrenModelsByPid(wsId, pid, list, idSet);
            for (PALRepositoryModel model : list) {
                if (!versionIds.contains(model.getVersionId()) || !model.isUse()) {
                    continue;
                }

                result.add(model.getVersionId());
            }
        } else {
            // Without a pid, each permitted version id is added once when at least one of its
            // repositories in the workspace is in use; the break stops at the first in-use row.
            for (String versionId : versionIds) {
                List<PALRepositoryModel> repositoryModels = PALRepositoryCache.getByVersionId(wsId, versionId);
                for (PALRepositoryModel repositoryModel : repositoryModels) {
                    if (!repositoryModel.isUse()) {
                        continue;
                    }
                    result.add(versionId);
                    break;
                }
            }
        }

        ResponseObject ro = ResponseObject.newOkResponse();
        ro.setData(result);

        return ro.toString();
    }

    /**
     * 查询资产目录名称列表
     *
     * @param versionIds
     * @return
     */
    public String queryRepositoryNamesByVersionIds(String versionIds) {
        // Resolves version ids to in-use repositories, orders them with sortByLevelAndOrderIndex
        // and returns ids and comma-joined names in that same order, so versionIdArr[i] pairs with
        // the i-th name. Unknown ids yield nothing, and a version with several in-use rows appears
        // once per row.
        ResponseObject ro = ResponseObject.newOkResponse();

        JSONArray versionIdArr = JSONArray.parseArray(versionIds);

        List<PALRepositoryModel> list = new ArrayList<>();
        for (int i = 0; i < versionIdArr.size(); i++) {
            List<PALRepositoryModel> models = PALRepositoryCache.getByVersionId(versionIdArr.getString(i));
            if (models != null) {
                for (PALRepositoryModel model : models) {
                    if (model.isUse()) {
                        list.add(model);
                    }
                }
            }
        }

        CooperationUtil.sortByLevelAndOrderIndex(list);

        List<String> versionIdList = new ArrayList<>();
        List<String> nameList = new ArrayList<>();
        for (PALRepositoryModel model : list) {
            versionIdList.add(model.getVersionId());
            nameList.add(model.getName());
        }

        ro.put("versionIdArr", JSON.toJSON(versionIdList));
        ro.put("names", org.apache.commons.lang.StringUtils.join(nameList, ","));

        return ro.toString();
    }

    /**
     * 保存角色信息
     *
     * @param data
     * @return
     */
    public String saveRoleUpdateData(String data) {
        // Creates or updates an ordinary team role and rewrites its per-version data permission
        // rows.
        ResponseObject ro = ResponseObject.newOkResponse();

        JSONObject object = JSON.parseObject(data);

        String teamId = object.getString("teamId");
        CoeCooperationAPIManager api = CoeCooperationAPIManager.getInstance();

        CoeCooperationTeamModel team = api.queryCooperationTeamById(teamId);
        if (team == null) {
            return ResponseObject.newErrResponse("保存失败，小组不存在").toString();
        }

        String roleId = object.getString("roleId");
        String roleName = object.getString("roleName");
        String roleDesc = object.getString("roleDesc");
        JSONArray actionPerm = object.getJSONArray("actionPerm");
        JSONArray dataPerm = object.getJSONArray("dataPerm");
        JSONArray appPerm = object.getJSONArray("appPerm");
        int roleType = object.getInteger("roleType");

        boolean isAllDataPerm = object.getBooleanValue("isAllDataPerm");
        boolean isAllAppPerm = object.getBooleanValue("isAllAppPerm");

        // An empty roleId means create: a fresh UUID becomes the role id, and every permission row
        // built below references it.
        String newRoleId = roleId;

        if (UtilString.isEmpty(roleId)) {
            newRoleId = UUIDGener.getUUID();
        }

        // 操作权限
        List<String> actionPermList = new ArrayList<>();
        for (int i = 0; i < actionPerm.size(); i++) {
            actionPermList.add(actionPerm.getString(i));
        }
        // Actions are stored as one comma-joined string, for example [w, d] becomes w,d, which
        // queryRoleUpdateData splits back.
        String actionPermStr = org.apache.commons.lang.StringUtils.join(actionPermList, ",");

        // 应用权限
        String appPermStr = "all";
        // App permission stays all when isAllAppPerm is set; otherwise the chosen app ids are
        // joined with commas.
        if (!isAllAppPerm) {
            List<String> appPermList = new ArrayList<>();
            for (int i = 0; i < appPerm.size(); i++) {
                appPermList.add(appPerm.getString(i));
            }
            appPermStr = org.apache.commons.lang.StringUtils.join(appPermList, ",");
        }

        // 数据权限
        String dataPermStr = "all";
        List<CoeCooperationRolePermModel> rolePermList = new ArrayList<>();
        final boolean isOlderVersion = SDK.getAppAPI().getPropertyBooleanValue("com.evvalio.apps.coe.pal",
                "IsOlderVersion", true);
        // Data permission is either the role-level value all with no rows, or an empty role-level
        // string plus one row per repository version.
        if (!isAllDataPerm) {
            if (isOlderVersion) {
                // Older mode receives plain id strings and stores only those at least 36
                // characters long. Example: [x, a 36-character version id] stores one row.
                for (int i = 0; i < dataPerm.size(); i++) {
                    if (dataPerm.getString(i).length() >= 36) {
                        CoeCooperationRolePermModel model = new CoeCooperationRolePermModel(UUIDGener.getUUID(), teamId,
                                newRoleId, dataPerm.getString(i));
                        rolePermList.add(model);
                    }
                }
            } else {
                // Newer mode receives objects with id and actionPerm, each stored as one version
                // row with its comma-separated action list.
                for (int i = 0; i < dataPerm.size(); i++) {
                    JSONObject dataPermObj = dataPerm.getJSONObject(i);
                    String versionId = dataPermObj.getString("id");
                    String perm = dataPermObj.getString("actionPerm");
                    CoeCooperationRolePermModel model = new CoeCooperationRolePermModel(
                            UUIDGener.getUUID(), teamId, newRoleId, versionId, perm);
                    rolePermList.add(model);
                }
            }

            dataPermStr = "";
        }

        Timestamp now = new Timestamp(System.currentTimeMillis());
        // Roles saved here are ordinary roles: isUser is 0 in the constructor and again through
        // setIsUser.
        CoeCooperationRoleModel roleModel = new CoeCooperationRoleModel(newRoleId, teamId, roleName, roleDesc, roleType,
                appPermStr, actionPermStr, dataPermStr, _uc.getUID(), now, _uc.getUID(), now,
                0);
        roleModel.setIsUser(0);

        boolean isSuccess = false;

        if (UtilString.isEmpty(roleId)) {
            // 保存角色
            isSuccess = api.createCooperationRole(roleModel);
        } else {
            // 更新
            isSuccess = api.updateCooperationRole(roleModel);
        }

        // Permission rows are touched only after the role write succeeds. For an existing role the
        // old rows are removed first, so switching to all data permission leaves it with none; new
        // rows are inserted only for a non-empty selection, otherwise isSuccess keeps the
        // role-save result.
        if (isSuccess) {

            // 删除原有角色数据权限
            if (UtilString.isNotEmpty(roleId)) {
                api.removeCooperationRolePerms(teamId, newRoleId);
            }

            // 保存角色数据权限
            if (!isAllDataPerm && rolePermList.size() > 0) {
                isSuccess = api.createCooperationRolePerms(rolePermList);
            }

            if (!isSuccess) {
                return ResponseObject.newErrResponse("保存角色数据权限失败").toString();
            }
            // Only edits of an existing role refresh the cached team info; a newly created role
            // has no members yet.
            if (StringUtils.isNotEmpty(roleId)) {
                CooperationCache.updateTeamInfo(teamId);// 更新缓存
            }
        } else {
            return ResponseObject.newErrResponse("保存角色失败").toString();
        }

        return ro.toString();
    }

    /**
     * 添加小组成员弹窗初始化数据
     *
     * @param teamId
     * @return
     */
    public String queryCooperationAddMemberData(String teamId) {
        // Builds the add-member dialog: eligible users and the team's roles.
        ResponseObject ro = ResponseObject.newOkResponse();

        CoeCooperationAPIManager api = CoeCooperationAPIManager.getInstance();

        CoeCooperationTeamModel team = api.queryCooperationTeamById(teamId);
        if (team == null) {
            return ResponseObject.newErrResponse("查询失败，小组不存在").toString();
        }

        List<CoeCooperationMemberModel> members = api.queryCooperationTeamMemberList(teamId);
        Set<String> teamMemberSet = new HashSet<>();
        for (CoeCooperationMemberModel member : members) {
            teamMemberSet.add(member.getUserId());
        }

        List<JSONObject> userOpts = new ArrayList<>();

        List<CoeUserModel> userList = CoeWorkSpaceDaoFactory.createCoeWorkSpace().getCoeUserMainRecodes(0, 0);

        boolean highSecurity = HighSecurityUtil.isON();

        // Candidates are CoE users not yet in the team; with high security on, security admin
        // accounts are hidden as well, and users the org API cannot resolve are dropped.
        for (CoeUserModel user : userList) {
            if (teamMemberSet.contains(user.getUserId()) || (highSecurity && HighSecurityUtil.isSecAdminUser(user.getUserId()))) {
                continue;
            }
            UserModel userModel = SDK.getORGAPI().getUser(user.getUserId());
            if (userModel == null) {
                continue;
            }
            JSONObject obj = new JSONObject();
            obj.put("value", user.getUserId());
            obj.put("label", userModel.getUserName());
            userOpts.add(obj);
        }
        // Options are sorted by display name descending, the same direction as mergeUser.
        userOpts.sort((u1, u2) -> {
            return u2.getString("label").compareTo(u1.getString("label"));
        });
        ro.put("userOpts", JSON.toJSON(userOpts));

        List<JSONObject> roleOpts = new ArrayList<>();
        // Every role from queryCooperationRoleList becomes an option, without the isUser filter
        // that queryRoleData applies.
        List<CoeCooperationRoleModel> list = api.queryCooperationRoleList(teamId);
        for (CoeCooperationRoleModel role : list) {
            JSONObject obj = new JSONObject();
            obj.put("value", role.getId());
            obj.put("label", role.getRoleName());
            roleOpts.add(obj);
        }
        ro.put("roleOpts", JSON.toJSON(roleOpts));

        ro.put("isOlderVersion", SDK.getAppAPI().getPropertyBooleanValue("com.evvalio.apps.coe.pal",
                "IsOlderVersion", true));

        return ro.toString();
    }

    /**
     * 批量添加小组成员
     *
     * @param data
     * @return
     */
    public String saveCooperationAddMemberData(String data) {
        // Adds several users to a team with one role, creating CoE users and hidden roles in newer
        // mode.
        ResponseObject ro = ResponseObject.newOkResponse();

        JSONObject object = JSON.parseObject(data);

        String teamId = object.getString("teamId");

        CoeCooperationAPIManager api = CoeCooperationAPIManager.getInstance();

        CoeCooperationTeamModel team = api.queryCooperationTeamById(teamId);
        if (team == null) {
            return ResponseObject.newErrResponse("保存失败，小组不存在").toString();
        }

        String roleId = object.getString("roleId");
        CoeCooperationRoleDao roleDao = new CoeCooperationRoleDao();
        CoeCooperationRoleModel role = roleDao.getInstance(roleId);
        if (role == null) {
            return ResponseObject.newErrResponse("角色不存在").toString();
        }

        JSONArray userArr = object.getJSONArray("userArr");

        final boolean isOlderVersion = SDK.getAppAPI().getPropertyBooleanValue("com.evvalio.apps.coe.pal",
                "IsOlderVersion", true);
        // Older mode requires every chosen user to be a CoE user already; newer mode adds missing
        // ones to the CoE user table further down.
        if (isOlderVersion) {
            String illegalUsers = checkCoeUserValid(userArr);
            if (illegalUsers.length() > 0) {
                return ResponseObject.newErrResponse("以下用户非PAL用户，请重新选择PAL用户进行保存[" + illegalUsers + "]").toString();
            }
        }

        List<CoeCooperationMemberModel> members = api.queryCooperationTeamMemberList(teamId);
        Set<String> teamMemberSet = new HashSet<>();
        for (CoeCooperationMemberModel member : members) {
            teamMemberSet.add(member.getUserId());
        }
        Timestamp time = new Timestamp(System.currentTimeMillis());
        List<CoeCooperationMemberModel> memberModels = new ArrayList<>();

        ArrayList<String> awsUsers = new ArrayList<>();
        // Users already in the team are skipped, so adding them again neither duplicates
        // memberships nor changes their role.
        for (int i = 0; i < userArr.size(); i++) {
            String userId = userArr.getString(i);
            if (teamMemberSet.contains(userId)) {
                continue;
            }
            CoeCooperationMemberModel member = new CoeCooperationMemberModel(UUIDGener.getUUID(), teamId, userId,
                    roleId, _uc.getUID(), time, _uc.getUID(), time);
            memberModels.add(member);
            if (!isOlderVersion) {
                // 校验用户是否是PAL用户
                boolean coeUserFlag = new CoeUser().validateIsAccessCOE(userId);
                // 用户不是PAL用户且是流程平台用户，则需同步到PAL用户表
                if (!coeUserFlag && null != UserCache.getModel(userId)) {
                    awsUsers.add(userId);
                }
            }
        }

        // Newer mode checks the quota over the users to create; for example limit 50 with 49
        // existing users and 2 new gives 51 and a warning. Then one hidden role of type 3 with
        // isUser 1, named by the user id, is created per new member.
        if (!isOlderVersion) {

            if (!awsUsers.isEmpty()) {
                // 校验用户数是否超过上限
                CoeUser coeUserDao = new CoeUser();
                int maxUser = Quota.getMaxCoEPALUser();
                List<CoeUserModel> coeUsers = coeUserDao.getCoeUsers();
                if( maxUser < (coeUsers.size() + awsUsers.size()) )
                    return ResponseObject.newWarnResponse("用户数已超过许可总数(许可最大用户数"+maxUser+")").toString();

                coeUserDao.batchInsert(awsUsers, false);

                if (SDK.getAppAPI().getPropertyBooleanValue("com.evvalio.apps.coe.pal", "IS_RECORD_OP_LOG", false)) {
                    CoEOpLogAPI.auditOkOp(_uc, "PAL小组管理", "update", "新建用户");
                }
            }

            List<CoeCooperationRoleModel> roleList = new ArrayList<>();
            Timestamp now = new Timestamp(System.currentTimeMillis());
            for (CoeCooperationMemberModel memberModel : memberModels) {
                CoeCooperationRoleModel roleModel = new CoeCooperationRoleModel(UUIDGener.getUUID(), teamId,
                        memberModel.getUserId(), "", 3, "", "", "", _uc.getUID(),
                        now, _uc.getUID(), now, 1);
                roleList.add(roleModel);
            }

            api.createCooperationRoles(roleList);
        }

        // Memberships are inserted last in both modes, followed by the team cache refresh.
        api.createCooperationMemebers(memberModels);
        CooperationCache.updateTeamInfo(teamId);// 更新缓存
        return ro.toString();
    }

    /**
     * 移除成员
     *
     * @param userIds
     * @return
     */
    public String removeCooperationMember(String teamId, String userIds) {
        // Removes users from a team as long as at least one admin stays.
        ResponseObject ro = ResponseObject.newOkResponse();

        CoeCooperationAPIManager api = CoeCooperationAPIManager.getInstance();

        CoeCooperationTeamModel team = api.queryCooperationTeamById(teamId);
        if (team == null) {
            return ResponseObject.newErrResponse("保存失败，小组不存在").toString();
        }
        JSONArray userIdArr = JSONArray.parseArray(userIds);

        // At least one admin must stay outside the removal list. Example: admins [a, b] and
        // removal [a] is allowed, [a, b] is refused; a team with no admin users refuses every
        // removal because flag stays false.
        boolean flag = false;
        List<String> adminUsers = api.queryCooperationAdminUsers(teamId);
        for (String adminUser : adminUsers) {
            if (userIdArr.contains(adminUser)) {
                continue;
            }
            flag = true;
            break;
        }
        if (!flag) {
            return ResponseObject.newErrResponse("不允许删除，小组中必须至少存在一位管理员用户").toString();
        }
        // Each user's team memberships are removed; in newer mode the user's hidden role goes as
        // well.
        for (int i = 0; i < userIdArr.size(); i++) {
            api.removeCooperationMemeber(teamId, userIdArr.getString(i));// 删除组内角色
            if (!SDK.getAppAPI().getPropertyBooleanValue("com.evvalio.apps.coe.pal", "IsOlderVersion", true)) {
                api.removeCooperationHideRole(teamId, userIdArr.getString(i));// 删除用户级角色
            }
        }
        return ro.toString();
    }

    /**
     * 删除角色
     *
     * @param roleId
     * @return
     */
    public String removeCooperationRole(String teamId, String roleId) {
        // Deletes a role only while no member holds it.
        ResponseObject ro = ResponseObject.newOkResponse();
        CoeCooperationAPIManager api = CoeCooperationAPIManager.getInstance();
        CoeCooperationTeamModel team = api.queryCooperationTeamById(teamId);
        if (team == null) {
            return ResponseObject.newErrResponse("保存失败，小组不存在").toString();
        }

        CoeCooperationRoleDao roleDao = new CoeCooperationRoleDao();
        CoeCooperationRoleModel role = roleDao.getInstance(roleId);
        if (role == null) {
            return ResponseObject.newErrResponse("角色不存在").toString();
        }

        // 校验是否可以删除角色
        CoeCooperationMemberDao memberDao = new CoeCooperationMemberDao();
        // The error lists each holder's display name, or the raw user id when the org user no
        // longer exists.
        List<CoeCooperationMemberModel> memberModels = memberDao.getModelByTeamRole(teamId, roleId);
        if (memberModels != null && !memberModels.isEmpty()) {
            // 存在组员，不允许删除
            List<String> existUserList = new ArrayList<>();
            for (CoeCooperationMemberModel member : memberModels) {
                UserModel user = SDK.getORGAPI().getUser(member.getUserId());
                if (user != null) {
                    existUserList.add(user.getUserName());
                } else {
                    existUserList.add(member.getUserId());
                }
            }
            return ResponseObject.newErrResponse(
                    "该角色存在小组成员，不允许删除，小组成员[" + org.apache.commons.lang.StringUtils.join(existUserList, ",") + "]")
                    .toString();
        }

        api.removeCooperationRole(teamId, roleId);

        return ro.toString();
    }

    /**
     * 初始化用户树
     *
     * @param pid
     * @param parentType
     * @return
     */
    public String queryPalUserTree(String pid, String parentType) {
        // Returns one level of the company/department/user tree, limited to CoE users.
        ResponseObject ro = ResponseObject.newOkResponse();

        JSONArray result = new JSONArray();

        List<CoeUserModel> records = CoeWorkSpaceDaoFactory.createCoeWorkSpace().getCoeUserMainRecodes(0, 0);

        // userMap holds the CoE users that still resolve in the org API and limits which users and
        // departments the tree shows.
        Map<String, UserModel> userMap = new HashMap<>();
        for (CoeUserModel user : records) {
            UserModel userModel = SDK.getORGAPI().getUser(user.getUserId());
            if (userModel != null) {
                userMap.put(user.getUserId(), userModel);
            }
        }

        // deptIds holds each user's department and all its ancestors, walking parent links until a
        // department whose parent id is 0. Example: a user in D3 under D2 under D1, where D1's
        // parent is 0, adds D3, D2 and D1, so every level leading to that user stays visible.
        Set<String> deptIds = new HashSet<>();
        for (Map.Entry<String, UserModel> entry : userMap.entrySet()) {
            DepartmentModel departmentModel = SDK.getORGAPI().getDepartmentById(entry.getValue().getDepartmentId());
            while (departmentModel != null) {
                deptIds.add(departmentModel.getId());
                if (departmentModel.getParentDepartmentId().equals("0")) {
                    break;
                }
                departmentModel = SDK.getORGAPI().getDepartmentById(departmentModel.getParentDepartmentId());
            }
        }

        // Root level: one node per distinct company of the CoE users, ordered by company order
        // index ascending.
        if (UtilString.isEmpty(pid)) {
            List<CompanyModel> companyModelList = new ArrayList<>();
            Set<String> companyIds = new HashSet<>();
            for (CoeUserModel user : records) {
                UserModel userModel = SDK.getORGAPI().getUser(user.getUserId());
                if (userModel != null) {
                    CompanyModel company = SDK.getORGAPI().getCompanyByUser(userModel.getUID());
                    if (!companyIds.contains(company.getId())) {
                        companyModelList.add(company);
                        companyIds.add(company.getId());
                    }
                }
            }
            companyModelList.sort((c1, c2) -> {
                return c1.getOrderIndex() - c2.getOrderIndex();
            });
            for (CompanyModel model : companyModelList) {
                JSONObject obj = new JSONObject();
                obj.put("id", model.getId());
                obj.put("name", model.getNameI18N());
                obj.put("type", "company");

                JSONObject icon = new JSONObject();
                icon.put("icon", "&#59128;");
                icon.put("color", "");
                obj.put("icon", icon);

                result.add(obj);

            }
        } else if ("company".equals(parentType)) {
            // A company node expands to its top-level departments, a dept node to its
            // sub-departments and users; any other parentType returns an empty array.
            result = getDepartmentByCompany(pid, deptIds);
        } else if ("dept".equals(parentType)) {
            result = getDepartmentAndUserByParent(pid, deptIds, userMap);
        }

        ro.setData(result);
        return ro.toString();
    }

    /**
     * Lists child departments of pid that lead to a CoE user, then users directly in pid who are
     * CoE users, hiding security admin accounts when high security is on. Department managers get
     * a distinct icon colour.
     */
    public JSONArray getDepartmentAndUserByParent(String pid, Set<String> deptIds, Map<String, UserModel> userMap) {
        JSONArray data = new JSONArray();
        List<DepartmentModel> subDepartmentList = SDK.getORGAPI().getSubDepartments(pid);
        if (!isEmpty(subDepartmentList)) {
            for (DepartmentModel model : subDepartmentList) {
                if (!deptIds.contains(model.getId())) {
                    continue;
                }
                JSONObject obj = new JSONObject();
                obj.put("id", model.getId());
                obj.put("pid", pid);
                obj.put("name", model.getNameI18N());
                obj.put("type", "dept");

                JSONObject icon = new JSONObject();
                icon.put("icon", "&#59318;");
                icon.put("color", "");
                obj.put("icon", icon);

                data.add(obj);
            }
        }

        List<UserModel> userlist = SDK.getORGAPI().getUsersByDepartment(pid);
        if (!isEmpty(userlist)) {
            for (UserModel model : userlist) {
                if (userMap.containsKey(model.getUID())) {
                    // 若开启高安全内置用户不显示
                    if(HighSecurityUtil.isON() && HighSecurityUtil.isSecAdminUser(model.getUID())){
                        continue;
                    }
                    JSONObject obj = new JSONObject();
                    obj.put("id", model.getUID());
                    obj.put("pid", pid);
                    obj.put("name", model.getUserName());
                    obj.put("type", "user");

                    JSONObject icon = new JSONObject();
                    icon.put("icon", "&#58939;");
                    if (model.isManager()) {
                        icon.put("color", "#DA2912");
                    } else {
                        icon.put("color", "");
                    }

                    obj.put("icon", icon);

                    data.add(obj);
                }

            }
        }
        return data;
    }

    /**
     * Returns only the company's top-level departments (parent id 0) that appear in deptIds;
     * deeper levels come from getDepartmentAndUserByParent.
     */
    private JSONArray getDepartmentByCompany(String companyId, Set<String> deptIds) {
        JSONArray data = new JSONArray();

        List<DepartmentModel> departmentList = DepartmentCache.getListOfCompany(companyId);
        if (!isEmpty(departmentList)) {
            for (DepartmentModel model : departmentList) {
                if (!deptIds.contains(model.getId())) {
                    continue;
                }
                if (model.getParentDepartmentId().equals("0")) {
                    JSONObject obj = new JSONObject();
                    obj.put("id", model.getId());
                    obj.put("pid", companyId);
                    obj.put("name", model.getNameI18N());
                    obj.put("type", "dept");

                    JSONObject icon = new JSONObject();
                    icon.put("icon", "&#59318;");
                    icon.put("color", "");
                    obj.put("icon", icon);

                    data.add(obj);
                }
            }
        }
        return data;
    }

    /**
     * Null and empty lists both count as empty, so the org API results can be passed straight in.
     */
    private boolean isEmpty(List<?> list) {
        return list == null || list.size() == 0;
    }

    /**
     * 复制成员个人权限
     *
     * @param teamId
     * @param userid
     * @param targetUserid
     * @return
     */
    public String copyCooperationMemberPerm(String teamId, String userid, String targetUserid) {
        // Copies targetUserid's permissions onto userid: userid's memberships are replaced by
        // copies of the target's roles, and when both have hidden roles userid's hidden-role data
        // rows are replaced by copies of the target's. Example: target holds r1 and r2, userid
        // held r3; afterwards userid holds r1 and r2.
        ResponseObject ro = ResponseObject.newOkResponse();
        CoeUser coeUser = new CoeUser();

        if (userid.equals(targetUserid)) {
            return ResponseObject.newErrResponse("待复制用户id与目标用户id不能相同").toString();
        }

        // 校验用户是否存在
        if (!coeUser.validateIsAccessCOE(userid) || !coeUser.validateIsAccessCOE(targetUserid)) {
            return ResponseObject.newErrResponse("用户id异常").toString();
        }

        // Besides the checks above, both users must hold some role in the team according to
        // queryCooperationRoleByUser before anything is removed.
        CoeCooperationAPIManager api = CoeCooperationAPIManager.getInstance();

        // 校验参与复制成员是否在组内
        if (CoeCooperationAPIManager.getInstance().queryCooperationRoleByUser(teamId, userid) == null
                || CoeCooperationAPIManager.getInstance().queryCooperationRoleByUser(teamId, targetUserid) == null) {
            return ResponseObject.newErrResponse("参与复制的用户必须在对应小组下").toString();
        }

        // 先将本组内权限均删除
        api.removeCooperationMemeber(teamId, userid);

        // 复制
        List<CoeCooperationMemberModel> memberModels = api.queryCooperationTeamMembersByUser(teamId, targetUserid);
        // All copied memberships share one timestamp and record the caller as creator and updater.
        Timestamp now = new Timestamp(System.currentTimeMillis());
        List<CoeCooperationMemberModel> copyUsers = new ArrayList<CoeCooperationMemberModel>();
        for (CoeCooperationMemberModel memberModel : memberModels) {
            CoeCooperationMemberModel member = new CoeCooperationMemberModel(UUIDGener.getUUID(), teamId, userid,
                    memberModel.getRoleId(), _uc.getUID(), now, _uc.getUID(), now);
            copyUsers.add(member);
        }
        api.createCooperationMemebers(copyUsers);

        // 复制用户级角色数据权限
        CoeCooperationRoleModel originHideRole = api.queryCooperationTeamHideRole(teamId, userid);
        // Hidden-role rows are copied only when both users have a hidden role; if either lacks
        // one, userid's existing rows stay as they were. The hidden roles themselves are kept,
        // only their data permission rows change.
        if (null != originHideRole) {
            CoeCooperationRoleModel targetHideRole = api.queryCooperationTeamHideRole(teamId, targetUserid);
            if (null != targetHideRole) {
                api.removeCooperationRolePerms(teamId, originHideRole.getId());

                List<CoeCooperationRolePermModel> targetRolePerms = api.queryCooperationRoleDataPermList(teamId,
                        targetHideRole.getId());
                List<CoeCooperationRolePermModel> permModelList = new ArrayList<>();
                for (CoeCooperationRolePermModel targetRolePerm : targetRolePerms) {
                    CoeCooperationRolePermModel permModel = new CoeCooperationRolePermModel(
                            UUIDGener.getUUID(), teamId, originHideRole.getId(),
                            targetRolePerm.getPalVersionId(), targetRolePerm.getActionPerm());
                    permModelList.add(permModel);
                }
                api.createCooperationRolePerms(permModelList);
            }
        }

        return ro.toString();
    }
}
