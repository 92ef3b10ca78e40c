/*
 * Serves the publisher portal's web side: each public method gathers process-repository data for
 * the current user and returns it either as an HTML page (HtmlPageTemplate.merge over a macro map)
 * or as a JSON ResponseObject string. Visibility rests on two sources that most queries merge. One
 * is the role id from getXPagesBasicParam, fed to PALRepository queries that return permitted
 * workspaces, versions or models. The other is the set built by getAwsOrgPermRepositoryByUser from
 * designer shape relations that name the user, one of the user's roles, or the user as duty
 * person. Models are read mostly from PALRepositoryCache and organisation data from
 * SDK.getORGAPI(). The _uc field is shared state: it is set by the one-argument constructor or by
 * getHomePage, and many methods read it even when they are also passed a UserContext.
 */
package com.evvalio.apps.coe.pal.publisher.client.web;

import com.evvalio.apps.coe.pal.log.CoEOpLogAPI;
import com.evvalio.apps.coe.pal.pal.repository.PALRepositoryQueryAPIManager;
import com.evvalio.apps.coe.pal.pal.repository.dao.PALRepository;
import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryModel;
import com.evvalio.apps.coe.pal.publisher.conf.PublisherConf;
import com.evvalio.apps.coe.pal.team.user.dao.CoeUser;
import com.evvalio.apps.coe.pal.team.user.dao.CoeUserDaoFactory;
import com.evvalio.apps.coe.pal.util.HighSecurityUtil;
import com.evvalio.apps.lifecycle.api.AppsAPIManager;
import com.evvalio.apps.resource.AppContext;
import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.commons.portal.pub.web.PublicPortalWeb;
import com.evvalio.bpms.commons.portal.skins.AbstPortalSkins;
import com.evvalio.bpms.commons.portal.skins.PortalSkinsInterface;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.sdk.local.SDK;
import com.evvalio.sdk.local.api.AppAPI;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import com.evvalio.apps.coe.pal.pal.manage.publish.dao.PublishListHistory;
import com.evvalio.apps.coe.pal.pal.method.cache.PALMethodCache;
import com.evvalio.apps.coe.pal.pal.repository.cache.PALRepositoryCache;
import com.evvalio.apps.coe.pal.pal.repository.designer.relation.cache.DesignerShapeRelationCache;
import com.evvalio.apps.coe.pal.pal.repository.designer.relation.model.DesignerShapeRelationModel;
import com.evvalio.apps.coe.pal.pal.repository.util.CoeProcessLevelUtil;
import com.evvalio.apps.coe.pal.pal.ws.dao.CoeWorkSpaceDaoFactory;
import com.evvalio.apps.coe.pal.pal.ws.model.CoeWorkSpaceModel;
import com.evvalio.apps.coe.pal.publisher.client.dao.PublisherClientDao;
import com.evvalio.bpms.bpmn.modeler.io.BPMNIO;
import com.evvalio.bpms.util.Base64;
import com.evvalio.bpms.util.UtilFile;
import com.evvalio.bpms.util.UtilString;
import com.alibaba.fastjson.JSON;
import java.text.Collator;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;
import com.evvalio.apps.coe.pal.pal.repository.model.impl.PALRepositoryModelImpl;
import com.evvalio.apps.coe.pal.pal.ws.dao.CoeWorkSpace;
import com.evvalio.bpms.org.cache.UserMapCache;
import com.evvalio.bpms.org.model.RoleModel;
import com.evvalio.bpms.org.model.UserMapModel;
import com.evvalio.i18n.I18nRes;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import com.evvalio.apps.coe.pal.pal.manage.publish.cache.PublishHistoryCache;
import com.evvalio.apps.coe.pal.pal.manage.publish.dao.PublishCommonDao;
import com.evvalio.apps.coe.pal.pal.manage.publish.dao.PublishFrequencyDao;
import com.evvalio.apps.coe.pal.pal.manage.publish.model.PublishHistoryModel;
import com.evvalio.apps.coe.pal.pal.manage.publish.model.PublishListHistoryModel;
import com.evvalio.apps.coe.pal.pal.ws.web.VersionUtil;
import com.evvalio.bpms.org.model.CompanyModel;
import com.evvalio.bpms.org.model.DepartmentModel;
import java.sql.Timestamp;
import com.evvalio.bpms.org.cache.UserCache;
import org.apache.commons.collections4.IteratorUtils;
import com.evvalio.apps.resource.plugin.profile.DCPluginProfile;
import com.evvalio.bpms.server.fs.DCContext;
import com.evvalio.bpms.server.fs.dc.DCProfileManager;
import com.evvalio.exception.AWSException;
import java.io.File;
import java.util.Arrays;
import com.evvalio.apps.coe.pal.pal.manage.publish.model.PublishFrequencyModel;
import com.evvalio.bpms.util.UtilDate;
import com.evvalio.apps.coe.pal.pal.repository.upfile.dao.UpFileDao;
import com.evvalio.apps.coe.pal.pal.repository.upfile.model.UpfileModel;
import java.util.LinkedHashMap;
import com.evvalio.apps.coe.pal.pal.output.util.OutputWordUtil;
import com.evvalio.apps.coe.pal.pal.repository.designer.util.CoeDesignerUtil;
import com.evvalio.bpms.org.model.UserModel;

/**
 * Portal skin entry point: getHomePage is the override the portal framework calls, and the
 * remaining public methods back the pages and ajax calls of the publisher client.
 */
public class ProcessPublishClientWeb extends AbstPortalSkins implements PortalSkinsInterface {
    /**
     * Session user for this instance. It stays null after the no-argument constructor until
     * getHomePage runs, so methods that read it (getClientMain, getOrgWsTreeData, the
     * org-permission lookups and the banner and team queries) need one of those two to have set it
     * first.
     */
    private UserContext _uc;

    /**
     * Leaves _uc unset; only getHomePage fills it afterwards.
     */
    public ProcessPublishClientWeb() {
    }

    /**
     * Binds the user whose session, role and permissions the instance-level methods will use.
     */
    public ProcessPublishClientWeb(UserContext userContext) {
        _uc = userContext;
    }

    /**
     * Builds the portal home page. Version v3 delegates to getHomePage2; v1 and v2 build a flat
     * workspace and repository tree here and merge it into their own templates, and any other
     * version value ends with a null page.
     */
    @Override
    public String getHomePage(UserContext uc) {
        // Stored first so later calls on this same instance, such as getClientMain, see the same
        // user.
        this._uc = uc;
        AppAPI sdk = SDK.getAppAPI();
        // Access is written to the operation log only when the PAL app property IS_RECORD_OP_LOG
        // is true; it defaults to false when unset.
        if(sdk.getPropertyBooleanValue("com.evvalio.apps.coe.pal", "IS_RECORD_OP_LOG", false)) {
            CoEOpLogAPI.auditOkOp(uc, "PAL应用中心", "access", "访问" + SDK.getAppAPI().getAppContext("com.evvalio.apps.coe.pal.publisher").getName() + "应用模块");
        }
        // The v3 portal takes its whole macro map from getHomePage2 and returns before any of the
        // tree building below.
        if(PublisherConf.PUBLISH_PORTAL_VERSION.equals("v3")) {
            Map<String, Object> macroLibraries = this.getHomePage2(uc);
            return HtmlPageTemplate.merge("com.evvalio.apps.coe.pal.publisher",
                    "publish.client.sso.home2.html", macroLibraries);
        }
        AppAPI appApi = SDK.getAppAPI();
        //获取工作区工作流树(工作区循环展示)
        JSONArray wsTree = new JSONArray();
        // Decides whose publish permissions apply: the exact value "false" switches to the shared
        // role id "0"; any other value, null included, uses the user's own role id.
        String isIntegrationAWSUser = appApi.getProperty("com.evvalio.apps.coe.pal.publisher",
                "isIntegrationAWSUser");
        String roleId = "";
        if("false".equals(isIntegrationAWSUser)) {
            roleId = "0";
        }
        else {
            roleId = uc.getRoleModel().getId();
        }
        String emptyMessage = "";

        // One DAO serves all three queries below; the first lists every permitted workspace, the
        // second only those with published content.
        PALRepository dao = new PALRepository();
        //获取所有有权限的工作区
        List<Map<String, String>> allWsList = dao.getWorkSpaceListByPublishRole(roleId, false);
        if(allWsList == null || allWsList.size() == 0) {
            emptyMessage = "未分配资产库访问权限";
        }
        //获取所有有权限且已发布的工作区
        List<Map<String, String>> wsList = dao.getWorkSpaceListByPublishRole(roleId, true);
        // Both builders collect comma-terminated id lists; the trailing comma is cut off when they
        // are put in the macro map.
        StringBuilder wsIds = new StringBuilder("");//所有工作区id集合
        StringBuilder modelIds = new StringBuilder("");//所有流程id集合

        JSONArray repositoryList = new JSONArray();
        if(wsList != null && wsList.size() > 0)
        {
            // Counts only active workspaces, so the first active one, not the first listed, is the
            // node opened by default.
            int i = 0;
            // Inactive entries are collected and removed after the loop, because removing from
            // wsList inside the for-each would throw ConcurrentModificationException.
            List<Map<String, String>> removeList = new ArrayList<>();
            for (Map<String, String> ws : wsList)
            {
                //判断该工作区是否有效的
                boolean isActive = PALRepositoryQueryAPIManager.getInstance().isActiveWorkSpace(ws.get("wsId"));
                if(!isActive) {
                    //若工作区无效，则移除取值
                    removeList.add(ws);
                    continue;
                }
                JSONObject wsJson = new JSONObject();
                wsJson.put("id", ws.get("wsId"));
                wsJson.put("name", ws.get("wsName"));
                if(i == 0)
                {
                    wsJson.put("open", true);
                }
                else
                {
                    wsJson.put("open", false);
                }
                wsJson.put("ws", true);
                wsJson.put("wsName", ws.get("wsName"));
                // The v1 template uses a different folder icon from v2; the path is relative to
                // the portal page.
                if(PublisherConf.PUBLISH_PORTAL_VERSION.equals("v1")) {
                    wsJson.put("icon", "../apps/com.evvalio.apps.coe.pal.publisher/img/tree-folder.png");
                }
                else {
                    wsJson.put("icon", "../apps/com.evvalio.apps.coe.pal.publisher/img/tree-folder1.png");
                }
                wsTree.add(wsJson);

                wsIds.append(ws.get("wsId")).append(",");
                i ++;
            }
            // After this, wsList holds only active workspaces, which is what the repository loop
            // and the wsId/wsName macros below read.
            wsList.removeAll(removeList);

            //若有有效工作区
            if(wsList.size() > 0)
            {
                // One ProcessPublishWeb builds the repository subtree for each active workspace,
                // restricted to the models the role may see in it.
                ProcessPublishWeb web = new ProcessPublishWeb(uc);
                for (Map<String, String> ws : wsList)
                {
                    //有效工作区
                    List<PALRepositoryModel> repositoryModelList =
                            dao.getRepositoryListByPublishRole(roleId, ws.get("wsId"));
                    // The subtrees are concatenated into one flat array; they join the workspace
                    // nodes in wsTree after this block.
                    repositoryList.addAll(web.getRepositoryTree(repositoryModelList, ws.get("wsId"), true,
                            false, false, null, false));
                }
            }
            else
            {
                // Published workspaces existed but every one was inactive.
                emptyMessage = "资产库被停用";
            }
        }
        else
        {
            // Permitted workspaces may exist, but none has published content.
            emptyMessage = "可访问流程未发布";
        }

        // Repository nodes are appended after all workspace nodes, so wsTree is one flat list the
        // client assembles by parent id.
        if(repositoryList != null && repositoryList.size() > 0) {
            wsTree.addAll(repositoryList);
            for (int i = 0; i < repositoryList.size(); i++) {
                String versionId = "";
                // A node's version id is preferred; nodes without one contribute their own id, so
                // modelIds mixes both kinds.
                if(repositoryList.getJSONObject(i).containsKey("versionId")) {
                    versionId = repositoryList.getJSONObject(i).getString("versionId");
                }
                else {
                    versionId = repositoryList.getJSONObject(i).getString("id");
                }
                modelIds.append(versionId).append(",");
            }
        }
        boolean isComment = PublisherConf.isComment();
        boolean isViewHistory = PublisherConf.isViewHistory();
        boolean isViewAttribute = PublisherConf.isViewAttribute();
        boolean isPrint = PublisherConf.isPrint();
        String fotter = PublisherConf.getFotter();
        // A missing footer is treated as empty so the length check below cannot fail on null.
        fotter = fotter == null ? "" : fotter;
        String title = PublisherConf.getTitle();
        // Holds one inline CSS rule per dock panel that the configuration turns off; enabled
        // panels get no key at all.
        JSONObject dockDisplay =new JSONObject();
        if(!isComment) {
            dockDisplay.put("messageView", "display: none;");
        }
        if(!isViewHistory) {
            dockDisplay.put("publishView", "display: none;");
        }
        if(!isViewAttribute) {
            dockDisplay.put("attributeView", "display: none;");
        }
        if(!isPrint) {
            dockDisplay.put("printView", "display: none;");
        }

        Map<String, Object> macroLibraries = new HashMap<String, Object>();
        // Whether the user may also enter the CoE modelling side; used with HighSecurityUtil for
        // the entryCoEView switch.
        boolean isCoEUser = CoeUserDaoFactory.createUser().validateIsAccessCOE(uc.getUID());
        //安全登录相关信息处理
        PublicPortalWeb portalWeb = new PublicPortalWeb(uc);
        // Password policy flags come from the shared portal login check so the home page can
        // prompt for password changes.
        JSONObject params = portalWeb.getLoginCheckSecurityInfo();
        macroLibraries.put("isSecurityPwdChange", params.getBoolean("isSecurityPwdChange"));
        macroLibraries.put("forceChangePwd", params.getBoolean("forceChangePwd"));
        macroLibraries.put("isSecurityPwdComplexity", params.getBoolean("isSecurityPwdComplexity"));
        macroLibraries.put("securityMinPwdLength", params.getIntValue("securityMinPwdLength"));
        macroLibraries.put("securityMaxPwdLength", params.getIntValue("securityMaxPwdLength"));
        macroLibraries.put("sid", uc.getSessionId());
        macroLibraries.put("roleId", roleId);
        macroLibraries.put("wsTree", wsTree);

        // The first remaining active workspace is the preselected one; both values are empty when
        // none survive.
        macroLibraries.put("wsId", (wsList != null && wsList.size() != 0) ? wsList.get(0).get("wsId") : "");
        macroLibraries.put("wsName", (wsList != null && wsList.size() != 0) ? wsList.get(0).get("wsName") : "");
        macroLibraries.put("dockDisplay", dockDisplay.toString());
        // Footer and title are shortened before display when longer than 40 and 20 characters
        // respectively.
        macroLibraries.put("fotter", fotter.length() > 40 ? fotter.substring(0, 39) : fotter);
        macroLibraries.put("title", title.length() > 20 ? title.substring(0, 19) : title);

        macroLibraries.put("isComment", isComment);
        macroLibraries.put("isViewHistory", isViewHistory);
        macroLibraries.put("isViewAttribute", isViewAttribute);
        macroLibraries.put("isPrint", isPrint);

        macroLibraries.put("userName", uc.getUserName());
        macroLibraries.put("userPhoto", SDK.getPortalAPI().getUserPhoto(uc, uc.getUID()));

        macroLibraries.put("emptyMessage", emptyMessage);

        // Empty string shows the CoE entry; the CSS value hides it unless the user is a CoE user
        // and HighSecurityUtil allows the login.
        macroLibraries.put("entryCoEView", (isCoEUser && HighSecurityUtil.allow3PLoginPal(uc.getUID())) ? "" : "display: none;");
        // Only the user id "admin" gets the settings entry.
        macroLibraries.put("settingView", uc.getUID().equals("admin") ? "" : "display: none;");
        macroLibraries.put("appId", "com.evvalio.apps.coe.pal.publisher");
        String wsIdsStr = wsIds.toString();
        // Drops the trailing comma left by the loop: "w1,w2," becomes "w1,w2"; an empty builder
        // stays empty.
        macroLibraries.put("wsIds", wsIdsStr.contains(",") ? wsIdsStr.substring(0, wsIdsStr.lastIndexOf(",")) : wsIdsStr);

        String modelIdsStr = modelIds.toString();
        // Same trimming as wsIds, applied to the version or model ids gathered from the repository
        // nodes.
        macroLibraries.put("modelIds", modelIdsStr.contains(",") ? modelIdsStr.substring(0, modelIdsStr.lastIndexOf(",")) : modelIdsStr);

        // The relation search link is offered only when that app is installed and active;
        // otherwise the menu entry is hidden.
        AppContext relationSearchAppContext = AppsAPIManager.getInstance().getAppContext("com.evvalio.apps.coe.pal.relationsearch");
        // Dots become underscores so the app id can serve as an HTML element id.
        macroLibraries.put("relationSearchId",  "com.evvalio.apps.coe.pal.relationsearch".replace(".", "_"));
        macroLibraries.put("relationSearchTitle",  "关联查询");
        macroLibraries.put("relationSearchCmd", "_portal_home");
        if(relationSearchAppContext != null && SDK.getAppAPI().isActive(relationSearchAppContext.getId())) {
            macroLibraries.put("relationSearchIcon", relationSearchAppContext.getIcon16Url(uc));
            macroLibraries.put("relationSearchName", relationSearchAppContext.getName());
            macroLibraries.put("showRelationSearch", "");
        }
        else {
            macroLibraries.put("showRelationSearch", "display: none;");
        }

        // v1 and v2 differ only in the template file; the macro map is the same.
        if(PublisherConf.PUBLISH_PORTAL_VERSION.equals("v1")) {
            return HtmlPageTemplate.merge("com.evvalio.apps.coe.pal.publisher",
                    "publish.client.sso.home.html", macroLibraries);
        }
        else if(PublisherConf.PUBLISH_PORTAL_VERSION.equals("v2")) {
            return HtmlPageTemplate.merge("com.evvalio.apps.coe.pal.publisher",
                    "publish.client.sso.home1.html", macroLibraries);
        }

        // Reached for any portal version other than v1, v2 or v3.
        return null;
    }

    /**
     * Builds the v3 home page macro map; openProcessMapPage reuses it as its base. Unlike
     * getHomePage it does not store uc in _uc.
     */
    public Map<String, Object> getHomePage2(UserContext uc) {
        Map<String, Object> macroLibraries = new HashMap<String, Object>();
        AppAPI appApi = SDK.getAppAPI();
        //获取工作区工作流树(工作区循环展示)
        JSONArray wsTree = new JSONArray();

        String isIntegrationAWSUser = appApi.getProperty("com.evvalio.apps.coe.pal.publisher",
                "isIntegrationAWSUser");
        // Same role id rule as getHomePage: property value "false" means role "0", anything else
        // the user's role.
        String roleId = "";
        if("false".equals(isIntegrationAWSUser)) {
            roleId = "0";
        }
        else {
            roleId = uc.getRoleModel().getId();
        }

        boolean isCoEUser = CoeUserDaoFactory.createUser().validateIsAccessCOE(uc.getUID());
        //安全登录相关信息处理
        PublicPortalWeb portalWeb = new PublicPortalWeb(uc);
        JSONObject params = portalWeb.getLoginCheckSecurityInfo();
        macroLibraries.put("isSecurityPwdChange", params.getBoolean("isSecurityPwdChange"));
        macroLibraries.put("forceChangePwd", params.getBoolean("forceChangePwd"));
        macroLibraries.put("isSecurityPwdComplexity", params.getBoolean("isSecurityPwdComplexity"));
        macroLibraries.put("securityMinPwdLength", params.getIntValue("securityMinPwdLength"));
        macroLibraries.put("securityMaxPwdLength", params.getIntValue("securityMaxPwdLength"));
        macroLibraries.put("sid", uc.getSessionId());
        macroLibraries.put("roleId", roleId);
        // The v3 template receives an empty tree; workspace choices travel in the ws array
        // instead.
        macroLibraries.put("wsTree", wsTree);
        macroLibraries.put("userName", uc.getUserName());
        macroLibraries.put("userPhoto", SDK.getPortalAPI().getUserPhoto(uc, uc.getUID()));

        macroLibraries.put("entryCoEView", (isCoEUser && HighSecurityUtil.allow3PLoginPal(uc.getUID())) ? "" : "display: none;");
        macroLibraries.put("settingView", uc.getUID().equals("admin") ? "" : "display: none;");
        macroLibraries.put("appId", "com.evvalio.apps.coe.pal.publisher");

        // 获取工作区数据
        List<Map<String, String>> wsList = getPalAndAwsPermRepositoryVersionIdByUser(uc, roleId, null);
        JSONArray ws = new JSONArray();
        if(wsList != null && wsList.size() > 0) {
            for(int i = 0; i < wsList.size(); i ++) {
                JSONObject object = new JSONObject();
                object.put("id", wsList.get(i).get("wsId"));
                object.put("text", wsList.get(i).get("wsName"));
                // Every workspace starts with initDisplay "0" here; only the search page marks a
                // preselected one with "1".
                object.put("initDisplay", "0");
                ws.add(object);
            }
        }
        macroLibraries.put("ws", ws);
        // Flags CoE managers so the template can show administrative entries.
        macroLibraries.put("palAdmin", new CoeUser().isCoEManager(uc.getUID()));

        // Uploaded portal logo if present, otherwise the bundled default.
        JSONObject object = getLogoImgPath(uc);
        macroLibraries.put("logoImgPath", object.getString("src"));
        macroLibraries.put("logoImgName", object.getString("name"));
        macroLibraries.put("xpagesId", PublisherConf.XPAGES_ID);
        macroLibraries.put("portalTabs", PublisherConf.PORTAL_TABS);

        return macroLibraries;
    }

    /**
     * Main list page: every published process visible through search plus the owner-department and
     * owner-person filter options for the role in _uc, which must already be set.
     */
    public String getClientMain(String wsId) {
        // Empty modelIds and null filter, order and name mean the DAO's unfiltered search.
        JSONArray result = search("", null, null, null);
        JSONArray plrdArray = new JSONArray();
        JSONArray plrpArray = new JSONArray();
        PALRepository dao = new PALRepository();
        List<Map<String, String>> plrds = dao.searchRepositoryPlrdByPublisherPortal(_uc.getRoleModel().getId());
        for(Map<String, String> plrd : plrds) {
            // Rows without a non-empty id are skipped so the filter lists carry no blank options.
            if(plrd != null && plrd.containsKey("id") && !plrd.get("id").equals("")) {
                plrdArray.add(plrd);
            }
        }
        List<Map<String, String>> plrps = dao.searchRepositoryPlrpByPublisherPortal(_uc.getRoleModel().getId());
        for(Map<String, String> plrp: plrps) {
            if(plrp != null && plrp.containsKey("id") && !plrp.get("id").equals("")) {
                plrpArray.add(plrp);
            }
        }

        Map<String, Object> macroLibraries = new HashMap<String, Object>();
        macroLibraries.put("result",result);
        macroLibraries.put("plrd", plrdArray);
        macroLibraries.put("plrp", plrpArray);
        macroLibraries.put("wsId", wsId);
        macroLibraries.put("sid", _uc.getSessionId());
        return HtmlPageTemplate.merge("com.evvalio.apps.coe.pal.publisher",
                "publish.client.sso.main.html", macroLibraries);
    }

    /**
     * Ajax form of the main list: runs the same private search with the client's filters and wraps
     * the rows in an OK response.
     */
    public String searchInClientMain(String modelIds, String filter, String order,String name) {
        JSONArray result = search(modelIds, filter, order, name);
        ResponseObject ro = ResponseObject.newOkResponse();
        ro.put("result", result);
        return ro.toString();
    }


    /**
     * 根据条件查询发布的流程
     *
     * @param modelIds
     * @param filter
     * @param order
     * @param name
     */
    private JSONArray search(String modelIds, String filter, String order, String name) {
        PALRepository dao = new PALRepository();
        // The DAO returns matching repository ids; each is resolved through the cache below, and
        // ids missing from the cache are skipped.
        List<String> models = dao.searchRepositoryByPublisherPortal(modelIds, filter, order, name);
        List<JSONObject> jsonList = new ArrayList<>();
        for (String id : models) {
            PALRepositoryModel model = PALRepositoryCache.getCache().get(id);
            if (model == null)
                continue;

            // Stays false for models of method "default" and for methods with no method model;
            // otherwise it is the active state of the app that owns the method.
            boolean isActive = false;//获取 model 的 APP 状名，是否激活，或停用

            if (model != null && !("default".equals(model.getMethodId()))) {
                if (PALMethodCache.getPALMethodModelById(model.getMethodId()) == null) {
                    isActive = false;
                } else {
                    String methodId = PALMethodCache.getPALMethodModelById(model.getMethodId()).getApp().getId();
                    isActive = SDK.getAppAPI().isActive(methodId);
                }
            }
            //取得流程定Id
            String processDefId = "";
            String appId = "";
            if (model != null) {
                // A process definition id exists only when the model is bound to a BPM app and
                // version; it selects the thumbnail source below.
                appId = CoeProcessLevelUtil.getAppId(model.getId());
                processDefId = CoeProcessLevelUtil.getProcessDefIdByVer(appId, model.getId(), (int) model.getVersion());
            }

            String p = model.getFilePath();
            String imagePath = "../apps/com.evvalio.apps.coe.pal/img/method/default.png";
            // Thumbnail priority: BPMN diagram thumbnail, then the stored "<id>.small.png" next to
            // the model file encoded as a data URL, then the default method image.
            if (!(processDefId.equals(""))) {
                //取 BPM 中定义的相关流程图作为缩略图
                imagePath = "data:image/png;base64," + BPMNIO.getBPMNImageThumbnail(CoeProcessLevelUtil.getAppId(model.getId()), processDefId);
            } else if (!("".equals(p))) {
                UtilFile utilFile = new UtilFile(p + "/" + model.getId() + ".small.png");
                if (utilFile.exists()) {
                    byte[] base64Bytes = Base64.encode(utilFile.readBytes());
                    imagePath = "data:image/png;base64," + new String(base64Bytes);
                }
            }

            // Models of method "default" get the folder image, overriding any thumbnail picked
            // above.
            if ("default".equals(model.getMethodId())) {
                imagePath = "../apps/com.evvalio.apps.coe.pal.publisher/img/default_folder.png";
            }

            JSONObject object = new JSONObject();
            object.put("id", model.getId());
            object.put("name", model.getName());
            object.put("imgPath", imagePath);
            object.put("processDefId", processDefId);
            object.put("methodId", model.getMethodId());

            // RELATION_TYPE "address" reads owner department and person directly from the model's
            // duty fields; any other value reads the text of the plRD and plRP shape relations
            // instead.
            String relationType = SDK.getAppAPI().getProperty("com.evvalio.apps.coe.pal", "RELATION_TYPE");
            // Both keys start as empty strings so every row has them, which the Chinese-collation
            // sorts below rely on.
            object.put("plrd", "");
            object.put("plrp", "");
            if ("address".equals(relationType)) {
                String dutyDept = model.getDutyDept();
                // The department name is used only when the id still resolves to a department;
                // otherwise plrd stays empty.
                if (!UtilString.isEmpty(dutyDept) && SDK.getORGAPI().getDepartmentById(dutyDept) != null) {
                    dutyDept = SDK.getORGAPI().getDepartmentById(dutyDept).getName();
                    object.put("plrd", dutyDept);
                }

                String dutyPerson = model.getDutyUser();
                if (!UtilString.isEmpty(dutyPerson)) {
                    object.put("plrp", SDK.getORGAPI().getUserAliasNames(dutyPerson));
                }
            } else {
                String plrdId = model.getOwnerDept();
                if (plrdId != null && !"".equals(plrdId)) {
                    // Only the first relation found supplies the displayed text.
                    List<DesignerShapeRelationModel> list = DesignerShapeRelationCache.getListByAttrId(id, "", "plRD");
                    if (list != null && list.size() > 0) {
                        object.put("plrd", list.get(0).getRelationShapeText());
                    } else
                        object.put("plrd", "");
                }

                String plrpId = model.getOwnerUser();
                if (plrpId != null && !"".equals(plrpId)) {
                    List<DesignerShapeRelationModel> list = DesignerShapeRelationCache.getListByAttrId(id, "", "plRP");
                    if (list != null && list.size() > 0) {
                        object.put("plrp", list.get(0).getRelationShapeText());
                    } else
                        object.put("plrp", "");
                }
            }

            object.put("version", model.getVersion());
            object.put("isActive", isActive);
            // Only published models get a date: the latest publish date from history, cut to its
            // first 10 characters, so "yyyy-MM-dd HH:mm:ss" keeps just the date part.
            if (model.isPublish()) {
                PublishListHistory historyDao = new PublishListHistory();
                String lastPublishDate = historyDao.getLastPublishDateByModelId(model.getId());
                if (lastPublishDate != null && !"".equals(lastPublishDate)) {
                    lastPublishDate = lastPublishDate.substring(0, 10);
                }
                object.put("publishDate", lastPublishDate == null ? "" : lastPublishDate);
            } else {
                object.put("publishDate", "");
            }


            jsonList.add(object);
        }

        // An order mentioning plrd sorts by owner department; one mentioning plrp sorts by owner
        // person. If both appear, the plrp sort runs last and is primary, and because
        // Collections.sort is stable, plrd order survives among equal plrp values.
        if (order != null && order.contains("plrd")) {
            Collections.sort(jsonList, new ComparatorPlrdChinese());
        }
        if (order != null && order.contains("plrp")) {
            Collections.sort(jsonList, new ComparatorPlrpChinese());
        }

        // Converts the list of JSONObject rows into a JSONArray through a JSON string round trip.
        return JSONArray.parseArray(JSON.toJSONString(jsonList));
    }

    /**
     * Orders rows by their plrd text using a Collator for Locale.CHINESE, that is by
     * locale-sensitive collation rather than raw character codes.
     */
    private class ComparatorPlrdChinese implements Comparator<JSONObject> {
        @Override
        public int compare(JSONObject model1, JSONObject model2) {
            String plrd1 = model1.getString("plrd");
            String plrd2 = model2.getString("plrd");

            return Collator.getInstance(Locale.CHINESE).compare(plrd1, plrd2);
        }
    }

    /**
     * Same ordering as ComparatorPlrdChinese, applied to the plrp text.
     */
    private class ComparatorPlrpChinese implements Comparator<JSONObject> {
        @Override
        public int compare(JSONObject model1, JSONObject model2) {
            String plrp1 = model1.getString("plrp");
            String plrp2 = model2.getString("plrp");

            return Collator.getInstance(Locale.CHINESE).compare(plrp1, plrp2);
        }
    }

    /**
     * 发布历史页面获取更多历史数据
     *
     * @param start
     * @param type
     */
    public String getPublishList(String start, String type) {
        // Delegates to ProcessPublishWeb with a fixed page size of "50"; start is the offset of
        // the next page and type picks the history kind.
        ProcessPublishWeb web = new ProcessPublishWeb(this._uc);
        JSONArray list = web.getMorePublishHistory(start, "50", type);
        ResponseObject ro = ResponseObject.newOkResponse();
        ro.put("results", list);
        return ro.toString();
    }

    /**
     * 获取设置页面数据
     */
    public String getSettingData() {
        // Values come straight from PublisherConf; the booleans are sent as the strings "true" or
        // "false".
        boolean isComment = PublisherConf.isComment();
        boolean isViewHistory = PublisherConf.isViewHistory();
        boolean isViewAttribute = PublisherConf.isViewAttribute();
        boolean isPrint = PublisherConf.isPrint();

        String fotter = PublisherConf.getFotter();
        // A null footer is reported as an empty string; the title is passed through as stored.
        fotter = fotter == null ? "" : fotter;
        String title = PublisherConf.getTitle();

        ResponseObject ro = ResponseObject.newOkResponse();
        ro.put("isComment", isComment + "");
        ro.put("isViewHistory", isViewHistory + "");
        ro.put("isViewAttribute", isViewAttribute + "");
        ro.put("isPrint", isPrint + "");
        ro.put("fotter", fotter);
        ro.put("title", title);

        return ro.toString();
    }

    /**
     * 设置页面设置
     */
    public String setting(String title, String fotter, String isComment, String isPrint, String isViewAttribute, String isViewHistory) {
        // Each value is handed to PublisherConf as the client sent it; the flags arrive as
        // strings, and the response is OK whatever they contain.
        PublisherConf.setTitle(title);
        PublisherConf.setFotter(fotter);
        PublisherConf.setComment(isComment);
        PublisherConf.setPrint(isPrint);
        PublisherConf.setViewAttribute(isViewAttribute);
        PublisherConf.setViewHistory(isViewHistory);

        ResponseObject ro = ResponseObject.newOkResponse();
        return ro.toString();
    }

    /**
     * 获取各生效工作区的组织树数据
     */
    public String getOrgWsTreeData() {
        ResponseObject ro = ResponseObject.newOkResponse();
        // Every workspace is read and filtered to active ones here, not limited by role.
        List<CoeWorkSpaceModel> wsList = CoeWorkSpaceDaoFactory.createCoeWorkSpace().getInstanceAll();
        JSONArray wsTree = new JSONArray();
        if (wsList != null && wsList.size() > 0) {
            int i = 0;
            for (CoeWorkSpaceModel ws : wsList) {
                //只处理已生效的工作区
                boolean isActive = PALRepositoryQueryAPIManager.getInstance().isActiveWorkSpace(ws.getUUId());
                // Inactive workspaces add neither a node nor an org tree.
                if (isActive) {
                    JSONObject wsJson = new JSONObject();
                    String wsId = ws.getUUId();
                    wsJson.put("id", wsId);
                    wsJson.put("name", ws.getWsName());
                    // i counts only active workspaces, so the first active one is opened.
                    if (i == 0) {
                        wsJson.put("open", true);//默认打开第一个工作空间
                    } else {
                        wsJson.put("open", false);
                    }

                    wsJson.put("ws", true);
                    wsJson.put("wsId", wsId);
                    wsJson.put("wsName", ws.getWsName());
                    //根据指定 Portal 为指定版本图标显示
                    if (PublisherConf.PUBLISH_PORTAL_VERSION.equals("v1")) {
                        wsJson.put("icon", "../apps/com.evvalio.apps.coe.pal.publisher/img/tree-folder.png");
                    } else {
                        wsJson.put("icon", "../apps/com.evvalio.apps.coe.pal.publisher/img/tree-folder1.png");
                    }
                    wsTree.add(wsJson);
                    i++;
                    // Org tree for this workspace, restricted to in-use models, fetched for the
                    // user in _uc.
                    JSONArray jsonArray = PALRepositoryQueryAPIManager.getInstance().getPalRepositoryTreeData(_uc, wsId, "org", "isUsed");

                    for (int j = 0; j < jsonArray.size(); j++) {
                        JSONObject object = jsonArray.getJSONObject(j);
                        // Each workspace's org tree has a root node with id "org". It is renamed
                        // to "<wsId>_org" and attached under the workspace, and its direct
                        // children are re-pointed to it, so trees of several workspaces never
                        // share the id "org". For wsId "w1": root "org" becomes "w1_org" and a
                        // child with pid "org" gets pid "w1_org".
                        if (object.getString("id").equals("org")) {
                            object.put("id", wsId + "_org");
                            object.put("pid", wsId);
                            object.put("icon", "../apps/com.evvalio.apps.coe.pal.publisher/img/tree-folder1.png");
                        } else {
                            if (object.getString("pid").equals("org")) {
                                object.put("pid", wsId + "_org");
                            }
                            // Parent nodes show a folder icon; leaves get an empty icon so the
                            // tree's default applies.
                            if ("true".equals(object.getString("isParent"))) {
                                object.put("icon", "../apps/com.evvalio.apps.coe.pal.publisher/img/tree-folder1.png");
                            } else {
                                object.put("icon", "");
                            }
                        }
                        wsTree.add(object);
                    }
                }

            }
        }

        ro.put("wsTreeData", wsTree);
        return ro.toString();
    }

    /**
     * 去往组织和流程相关的页面。
     */
    public String toOrgRelationPage() {
        // Page shell only; the page loads its data later with this session id.
        Map<String, Object> macroLibraries = new HashMap<>();
        macroLibraries.put("sid", this._uc.getSessionId());
        return HtmlPageTemplate.merge("com.evvalio.apps.coe.pal.publisher", "publish.client.sso.org.html", macroLibraries);
    }

    /**
     * 去往组织和模型相关的页面。
     */
    public String toOrgRelationModelPage() {
        Map<String, Object> macroLibraries = new HashMap<>();
        macroLibraries.put("sid", this._uc.getSessionId());
        return HtmlPageTemplate.merge("com.evvalio.apps.coe.pal.publisher", "publish.client.sso.org.main.html", macroLibraries);
    }

    /**
     * 获取组织关联模型的数据
     *
     * @param orgModelId
     * @param modelIds
     */
    public String getOrgRelativeModel(String orgModelId, String modelIds) {
        // Wraps getOrgRelationModelList in an OK response under "data".
        ResponseObject ro = ResponseObject.newOkResponse();
        ro.put("data", getOrgRelationModelList(orgModelId, modelIds));
        return ro.toString();
    }

    /**
     * Two modes. With an orgModelId it starts from that org node and its in-use descendants and
     * finds related processes and standards. Without one it starts from the comma-separated
     * modelIds and reads their publish-list data. Both fill processList, managementList,
     * technicalList and workList, and the org mode also sets processIds.
     */
    private JSONObject getOrgRelationModelList(String orgModelId, String modelIds) {
        JSONObject data = new JSONObject();
        if (orgModelId != null && !("".equals(orgModelId))) {
            // An unknown org model returns an empty object: the org mode returns below without
            // falling through to the modelIds mode.
            PALRepositoryModel orgModel = PALRepositoryCache.getCache().get(orgModelId);
            if (orgModel != null) {
                String wsId = orgModel.getWsId();
                List<PALRepositoryModel> orgList = new ArrayList<>();
                // Collects every in-use descendant of the org node into orgList.
                PALRepositoryQueryAPIManager.getInstance().getAllUsedPalRepositoryModelsByPid(wsId, orgModelId, orgList);
                // Builds a quoted id list for the DAO with single quotes doubled inside each id:
                // org "o1" with descendant "o2" gives "'o1','o2'".
                StringBuilder sbOrgIds = new StringBuilder("'" + orgModelId.replace("'", "''") + "'");
                if (orgList != null && orgList.size() > 0) {
                    for (PALRepositoryModel model : orgList) {
                        sbOrgIds.append(",'").append(model.getId().replace("'", "''")).append("'");
                    }
                }

                PublisherClientDao publisherDao = new PublisherClientDao();
                List<Map<String, String>> processIdList = publisherDao.getFileIdsByRelationFileId1(sbOrgIds.toString());
                List<Map<String, String>> processList = publisherDao.getFileIdsByRelation1(sbOrgIds.toString());
                String processIds = "";
                if (processIdList != null && processIdList.size() > 0) {
                    StringBuilder sbProcessIds = new StringBuilder();
                    for (Map<String, String> processMap : processIdList) {
                        // Process ids are wrapped in quotes and comma-terminated; the trailing
                        // comma is cut below, giving "'p1','p2'".
                        String processId = processMap.get("id").toString();
                        sbProcessIds.append("'").append(processId).append("',");
                    }
                    processIds = sbProcessIds.substring(0, sbProcessIds.lastIndexOf(","));
                }
                // Stays "" when no process relates to the org nodes.
                data.put("processIds", processIds);

                List<Map<String, String>> processOrgList = new ArrayList<>();
                if (processList != null) {
                    for (Map<String, String> map : processList) {
                        // Membership test is a substring match on the raw modelIds string, not a
                        // split list.
                        if (modelIds.contains(map.get("id").toString())) {
                            processOrgList.add(map);
                        }
                    }
                }
                data.put("processList", processOrgList);

                // Maps fixed standard-type keys to the root control-policy node of each type in
                // this workspace; a type absent from the map yields an empty list below, so the
                // client always receives all three lists.
                Map<String, String> controlPolicyIds = publisherDao.getControlPolicyId(wsId);

                if (controlPolicyIds.containsKey("\u7ba1\u7406\u6807\u51c6")) {
                    String managementStandardId = controlPolicyIds.get("\u7ba1\u7406\u6807\u51c6");
                    // Quoted list of the type's root node plus its published descendants of method
                    // "control.policy".
                    String publishedManagementStandardIds = getRelationPublishedControlIds(wsId, managementStandardId, "control.policy");
                    List<Map<String, String>> managementList = publisherDao.getRelationFileIds(processIds, publishedManagementStandardIds);

                    List<Map<String, String>> managementRoleList = new ArrayList<>();
                    if (managementList != null && managementList.size() > 0) {
                        for (Map<String, String> managementMap : managementList) {
                            String id = managementMap.get("id").toString();
                            PALRepositoryModel model = PALRepositoryCache.getCache().get(id);
                            // A standard is kept only when its version id occurs in modelIds.
                            if (modelIds.contains(model.getVersionId())) {
                                managementRoleList.add(managementMap);
                            }
                        }
                    }
                    data.put("managementList", managementRoleList);
                } else {
                    // Missing standard type: an empty list keeps the response shape stable.
                    data.put("managementList", new ArrayList<>());
                }

                if (controlPolicyIds.containsKey("\u6280\u672f\u6807\u51c6")) {
                    String technicalStandardId = controlPolicyIds.get("\u6280\u672f\u6807\u51c6");
                    String publishedTechnicalStandardIds = getRelationPublishedControlIds(wsId, technicalStandardId, "control.policy");
                    List<Map<String, String>> technicalList = publisherDao.getRelationFileIds(processIds, publishedTechnicalStandardIds);

                    List<Map<String, String>> technicalRoleList = new ArrayList<>();
                    if (technicalList != null && technicalList.size() > 0) {
                        for (Map<String, String> managementMap : technicalList) {
                            String id = managementMap.get("id").toString();
                            PALRepositoryModel model = PALRepositoryCache.getCache().get(id);
                            if (modelIds.contains(model.getVersionId())) {
                                technicalRoleList.add(managementMap);
                            }
                        }
                    }

                    data.put("technicalList", technicalRoleList);
                } else {
                    data.put("technicalList", new ArrayList<>());
                }

                if (controlPolicyIds.containsKey("\u5de5\u4f5c\u6807\u51c6")) {
                    String workStandardId = controlPolicyIds.get("\u5de5\u4f5c\u6807\u51c6");
                    String publishedWorkStandardIds = getRelationPublishedControlIds(wsId, workStandardId, "control.policy");
                    List<Map<String, String>> workList = publisherDao.getRelationFileIds(processIds, publishedWorkStandardIds);


                    List<Map<String, String>> workRoleList = new ArrayList<>();
                    if (workList != null && workList.size() > 0) {
                        for (Map<String, String> managementMap : workList) {
                            String id = managementMap.get("id").toString();
                            PALRepositoryModel model = PALRepositoryCache.getCache().get(id);
                            if (modelIds.contains(model.getVersionId())) {
                                workRoleList.add(managementMap);
                            }
                        }
                    }

                    data.put("workList", workRoleList);
                } else {
                    data.put("workList", new ArrayList<>());
                }
            }
            // Org mode ends here, whether or not the org model was found.
            return data;
        }

        PublisherClientDao publisherDao = new PublisherClientDao();
        // Blank entries from leading, trailing or doubled commas are skipped; the rest are quoted
        // with single quotes doubled.
        String[] modelIdArray = modelIds.split(",");
        StringBuilder sb = new StringBuilder();
        if (modelIdArray.length > 0) {
            for (String modelId : modelIdArray) {
                if (!("").equals(modelId))
                    sb.append("'" + modelId.replace("'", "''") + "',");
            }
        }

        if (sb.length() > 0) {
            String wsId = "";
            // The workspace is derived from the first id. Longer than 36 characters, the part
            // after the first "_" is taken, so "p1_ws-id" gives "ws-id". Exactly 36 (UUID length),
            // the cached model's workspace is used. Shorter, including an empty first entry, ends
            // with the empty data object.
            if (modelIdArray[0].length() > 36) {
                wsId = modelIdArray[0].substring(modelIdArray[0].indexOf("_") + 1);
            } else if (modelIdArray[0].length() == 36) {
                if (PALRepositoryCache.getCache().get(modelIdArray[0]) != null) {
                    wsId = PALRepositoryCache.getCache().get(modelIdArray[0]).getWsId();
                }
            } else {
                return data;
            }

            // Drops the trailing comma of the quoted list.
            String sqlIds = sb.substring(0, sb.lastIndexOf(","));
            List<Map<String, String>> processList = publisherDao.getPublishListData(sqlIds, "process", wsId, null);
            data.put("processList", processList);

            Map<String, String> controlPolicyIds = publisherDao.getControlPolicyId(wsId);

            // The three standard lists are filled only when the first standard-type key is
            // present; otherwise all three are returned empty.
            if (controlPolicyIds.containsKey("\u7ba1\u7406\u6807\u51c6")) {

                List<Map<String, String>> managementRoleList = new ArrayList<>();
                List<Map<String, String>> technicalRoleList = new ArrayList<>();
                List<Map<String, String>> workRoleList = new ArrayList<>();

                String managementStandardId = "", technicalStandardId = "", workStandardId = "";
                String publishedManagementStandardIds = "", publishedTechnicalStandardIds = "", publishedWorkStandardIds = "";

                if (controlPolicyIds.containsKey("\u7ba1\u7406\u6807\u51c6")) {
                    String managementStandard = "\u7ba1\u7406\u6807\u51c6";
                    managementStandardId = controlPolicyIds.get(managementStandard);
                    publishedManagementStandardIds = getRelationPublishedControlIds(wsId, managementStandardId, "control.policy");
                }
                if (controlPolicyIds.containsKey("\u6280\u672f\u6807\u51c6")) {
                    String technicalStandard = "\u6280\u672f\u6807\u51c6";
                    technicalStandardId = controlPolicyIds.get(technicalStandard);
                    publishedTechnicalStandardIds = getRelationPublishedControlIds(wsId, technicalStandardId, "control.policy");
                }
                if (controlPolicyIds.containsKey("\u5de5\u4f5c\u6807\u51c6")) {
                    String workStandard = "\u5de5\u4f5c\u6807\u51c6";
                    workStandardId = controlPolicyIds.get(workStandard);
                    publishedWorkStandardIds = getRelationPublishedControlIds(wsId, workStandardId, "control.policy");
                }

                // One query returns every control-policy row for the selected ids; the
                // published-id strings computed above then classify them.
                List<Map<String, String>> list = publisherDao.getPublishListData(sqlIds, "control", wsId, "control.policy");

                if (list != null && list.size() > 0) {
                    for (Map<String, String> map : list) {
                        String id = map.get("id").toString();
                        // Each row goes to the first list whose quoted id string contains its id;
                        // the else-if chain puts a row into at most one list.
                        if (publishedManagementStandardIds.contains(id)) {
                            managementRoleList.add(map);
                        } else if (publishedTechnicalStandardIds.contains(id)) {
                            technicalRoleList.add(map);
                        } else if (publishedWorkStandardIds.contains(id)) {
                            workRoleList.add(map);
                        }
                    }
                }

                data.put("managementList", managementRoleList);
                data.put("technicalList", technicalRoleList);
                data.put("workList", workRoleList);

            } else {
                data.put("managementList", new ArrayList<>());
                data.put("technicalList", new ArrayList<>());
                data.put("workList", new ArrayList<>());
            }
        }


        return data;
    }

	/**
	 * Returns a quoted, comma-separated id list for an SQL IN clause. It always starts with pid
	 * itself, so it is never empty, then adds each published descendant whose method equals
	 * methodId; an empty or null methodId keeps all of them. Example: pid "s" with descendants "a"
	 * (control.policy) and "b" (another method) gives "'s','a'".
	 */
	private String getRelationPublishedControlIds(String wsId, String pid, String methodId) {
		List<PALRepositoryModel> standardList = new ArrayList<>();
		PALRepositoryQueryAPIManager.getInstance().getAllPublishedPalRepositoryModelsByPid(wsId, pid, standardList);
	
		String ids = "";
		StringBuilder sbStandardIds = new StringBuilder("'"+pid+"'");
		if (standardList != null && standardList.size() > 0) {
			for (PALRepositoryModel model : standardList) {
				if (methodId != null && !"".equals(methodId)) {
					if (!methodId.equals(model.getMethodId()))
						continue;
				}
				sbStandardIds.append(",'").append(model.getId()).append("'");
			}
		}
		ids = sbStandardIds.toString();
		return ids;
	}
	
	/**
	 * Management home: one closed root node per category followed by that category's root models
	 * for the user, all in one flat tree array.
	 */
	public String getManageHome(String wsId, String categorys) {
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("sid", _uc.getSessionId());
		JSONArray treeData = new JSONArray();
		// An empty wsId falls back to the PAL app's DEFAULT_WSID property.
		if (UtilString.isEmpty(wsId)) {
			wsId = SDK.getAppAPI().getProperty("com.evvalio.apps.coe.pal", "DEFAULT_WSID");
		}
		result.put("wsId", wsId);
		// Categories are comma-separated; each entry is trimmed before use as node id and i18n
		// key.
		String[] categoryArray = categorys.split(",");
		for (String category : categoryArray) {
			category = category.trim();
			JSONObject categoryRoot = new JSONObject();
			categoryRoot.put("id", category);
			categoryRoot.put("name", I18nRes.findValue("com.evvalio.apps.coe.pal",category));
			categoryRoot.put("open", false);
			// Category nodes carry no checkbox; only model nodes can be checked.
			categoryRoot.put("nocheck", true);
			treeData.add(categoryRoot);
			List<PALRepositoryModel> list = PALRepositoryQueryAPIManager.getInstance()
			.getRootPALRepositoryModelsByDeptId(_uc.getUID(), wsId, null, category, true, false);
			List<PALRepositoryModel> newList = new ArrayList<PALRepositoryModel>();
			for (PALRepositoryModel process : list) {
				PALRepositoryModelImpl newProcess = (PALRepositoryModelImpl) process;
				// Sets the new parent id to the category so the root models hang under the
				// category node built above.
				newProcess.setNewParentId(category);
				newList.add(newProcess);
			}
			treeData.addAll(PALRepositoryQueryAPIManager.getInstance().list2Json(_uc, newList, true, false));
		}
		
		result.put("treeData", treeData);
		return HtmlPageTemplate.merge("com.evvalio.apps.coe.pal.publisher", "publish.client.sso.manage.home.html", result);
	}
	
	/**
	 * Search home: for each category, the models returned by searchRepositoryList (ordered by
	 * "PLNO") become tree nodes under a category root, and their ids are gathered into filePerms.
	 */
	public String getManageSearchHome(String wsId, String categorys) {
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("sid", _uc.getSessionId());
		// Same DEFAULT_WSID fallback as getManageHome.
		if (UtilString.isEmpty(wsId)) {
			wsId = SDK.getAppAPI().getProperty("com.evvalio.apps.coe.pal", "DEFAULT_WSID");
		}
		JSONArray treeData = new JSONArray();
		PALRepositoryQueryAPIManager manager = PALRepositoryQueryAPIManager.getInstance();
		PALRepository dao = new PALRepository();
		String[] categoryList = categorys.split(",");
		StringBuilder filePerms=new StringBuilder("");
		for (String category : categoryList) {
			category = category.trim();
			JSONObject root = new JSONObject();
			root.put("id", category);
			root.put("name", I18nRes.findValue("com.evvalio.apps.coe.pal",category));
			root.put("open", false);
			treeData.add(root);
			// The only inputs set here are the workspace, the category and the ordering column
			// "PLNO"; the other arguments are left at null, "", -1 or the flags shown.
			List<PALRepositoryModel> repositoryModelList = dao.searchRepositoryList(wsId, null, null, "", -1, null,
					null, null, null, null, null, -1, null, category, null, false, true, "", "", -1,null,"PLNO");
			for(PALRepositoryModel model:repositoryModelList) {
				// Comma-terminated id list; it goes to the template with its trailing comma.
				filePerms.append(model.getId()).append(",");
			}
			// setNewPid rebuilds the models' parent ids for display before they are turned into
			// tree nodes.
			List<PALRepositoryModel>	 newList = manager.setNewPid(repositoryModelList);
			treeData.addAll(manager.list2Json(_uc, newList, false, true));
		}
		
		result.put("treeData", treeData);
		result.put("filePerms", filePerms);
		result.put("wsId", wsId);
		// Root node id for the search page, read from the publisher app properties.
		result.put("processRootId", SDK.getAppAPI().getProperty("com.evvalio.apps.coe.pal.publisher", "processRootId"));
		return HtmlPageTemplate.merge("com.evvalio.apps.coe.pal.publisher", "publish.client.sso.search.home.html", result);
	}
		

	/**
	 * Same page as getManageSearchHome, but each category lists only models whose security class
	 * matches one of two fixed values.
	 */
	public String getManageSearchHomeCondition(String wsId, String categorys) {
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("sid", _uc.getSessionId());
		if (UtilString.isEmpty(wsId)) {
			wsId = SDK.getAppAPI().getProperty("com.evvalio.apps.coe.pal", "DEFAULT_WSID");
		}
		JSONArray treeData = new JSONArray();
		PALRepositoryQueryAPIManager manager = PALRepositoryQueryAPIManager.getInstance();
		PALRepository dao = new PALRepository();
		String[] categoryList = categorys.split(",");
		StringBuilder filePerms=new StringBuilder("");
		for (String category : categoryList) {
			category = category.trim();
			JSONObject root = new JSONObject();
			root.put("id", category);
			root.put("name", I18nRes.findValue("com.evvalio.apps.coe.pal",category));
			root.put("open", false);
			treeData.add(root);
			JSONArray params = new JSONArray();
			JSONObject param1 = new JSONObject();
			param1.put("key", "securityclass");
			// The value carries its own comparison operator; the search layer takes the operator
			// and passes the quoted value as a parameter.
			param1.put("value", "='内部'");
			params.add(param1);
			List<PALRepositoryModel> repositoryModelList = dao.searchRepositoryList(wsId, null, null, "", -1, null,
					null, null, null, null, null, -1, null, category, null, false, true, "", "", -1,params,"PLNO");
			
			// A fresh params array is needed: the second query must carry only the second
			// security-class condition.
			params = new JSONArray();
			JSONObject param2 = new JSONObject();
			param2.put("key", "securityclass");
			param2.put("value", "='外部公开'");
			params.add(param2);
			
			// Models of the second security class are appended after those of the first; no
			// re-sorting follows.
			repositoryModelList.addAll(dao.searchRepositoryList(wsId, null, null, "", -1, null,
					null, null, null, null, null, -1, null, category, null, false, true, "", "", -1,params,"PLNO"));
			
			
			for(PALRepositoryModel model:repositoryModelList) {
				filePerms.append(model.getId()).append(",");
			}
			List<PALRepositoryModel>	 newList = manager.setNewPid(repositoryModelList);
			treeData.addAll(manager.list2Json(_uc, newList, false, true));
		}
		
		result.put("treeData", treeData);
		result.put("filePerms", filePerms);
		result.put("wsId", wsId);
		result.put("processRootId", SDK.getAppAPI().getProperty("com.evvalio.apps.coe.pal.publisher", "processRootId"));
		return HtmlPageTemplate.merge("com.evvalio.apps.coe.pal.publisher", "publish.client.sso.search.home.html", result);
	}
	
	/**
	 * Null counts as empty so callers need no separate null check.
	 */
	private boolean isEmpty(List<?> list) {
		return list == null || list.size() == 0;
	}
	

	/**
	 * Ids of models the user may see through org permissions. A designer relation naming the user
	 * (type "user") or any of the user's roles (type "role") grants its model; then, across all
	 * normal workspaces, so does being the model's duty user. isPublish limits results to
	 * published models and a non-empty category limits them to that method category. The Set
	 * merges models reached several ways.
	 */
	private Set<String> getAwsOrgPermRepositoryByUser(UserContext uc, String category, boolean isPublish) {
		Set<String> result = new HashSet<String>();
		String userId = uc.getUID();
		// Main role plus every secondary role mapped to the user; role-type relations match any of
		// them.
		Set<String> roleIds = new HashSet<String>();
		RoleModel roleModel = uc.getRoleModel();
		roleIds.add(roleModel.getId());
		List<UserMapModel> userMapModels = UserMapCache.getMapListOfUser(userId);
		if(!isEmpty(userMapModels)) {
			for(UserMapModel role : userMapModels) {
				roleIds.add(role.getRoleId());
			}
		}
		
		// Fetches the relation list held under this fixed id pair; each entry's relation text is a
		// JSON object with "type" and "id".
		List<DesignerShapeRelationModel> list = DesignerShapeRelationCache.getListByRelationShapeId("00000000-0000-0000-0000-000000000000", "00000000-0000-0000-0000-000000000000");
		if(!isEmpty(list)) {
			for(DesignerShapeRelationModel model : list) {
				JSONObject object = JSONObject.parseObject(model.getRelationShapeText());
				if("user".equalsIgnoreCase(object.getString("type")) && uc.getUID().equals(object.getString("id")))
				{
					// The relation's file id names the model; relations whose model is not cached
					// are ignored.
					PALRepositoryModel p = (PALRepositoryModel) PALRepositoryCache.getCache().get(model.getFileId());
					if(p != null) 
					{
						if(isPublish)
						{
							if(p.isPublish())
							{
								// An empty category keeps any category; otherwise the model's
								// method category must equal it.
								if(UtilString.isEmpty(category)) {
									result.add(p.getId());
								}
								else if(p.getMethodCategory().equals(category)) {
									result.add(p.getId());
								}
							}
						}
						else {
							if(UtilString.isEmpty(category)) {
								result.add(p.getId());
							}
							else if(p.getMethodCategory().equals(category)) {
								result.add(p.getId());
							}
						}
					}
				}
				if("role".equalsIgnoreCase(object.getString("type")) && roleIds.contains(object.getString("id")))
				{
					PALRepositoryModel p = (PALRepositoryModel) PALRepositoryCache.getCache().get(model.getFileId());
					if(p != null) 
					{
						if(isPublish)
						{
							if(p.isPublish())
							{
								if(UtilString.isEmpty(category)) {
									result.add(p.getId());
								}
								else if(p.getMethodCategory().equals(category)) {
									result.add(p.getId());
								}
							}
						}
						else {
							if(UtilString.isEmpty(category)) {
								result.add(p.getId());
							}
							else if(p.getMethodCategory().equals(category)) {
								result.add(p.getId());
							}
						}
					}
				}
				
			}
		}
		
		
		// Duty-user pass. The category must match exactly, so a null category adds nothing here.
		CoeWorkSpace workSpace = new CoeWorkSpace();
		List<CoeWorkSpaceModel> wsList = workSpace.getNormalCoeWorkSpaceModelRecodes();
		if(!isEmpty(wsList)) {
			for(CoeWorkSpaceModel model: wsList) {
				Iterator<PALRepositoryModel> iterator = PALRepositoryCache.getByWsId(model.getUUId());
				while(iterator.hasNext()) {
					PALRepositoryModel pModel = iterator.next();
					// Only workspaces from getNormalCoeWorkSpaceModelRecodes are scanned, each
					// through its cached model iterator.
					if(pModel != null && pModel.getMethodCategory().equals(category))
					{
						if(userId.equals(pModel.getDutyUser()))
						{
							if(isPublish) {
								if(pModel.isPublish()) {
									result.add(pModel.getId());
								}
							}else {
								result.add(pModel.getId());
							}
						}
					}
				}
			}
		}
		return result;
	}
	
	
	/**
	 * Same user and role relation matching as getAwsOrgPermRepositoryByUser, but without the
	 * duty-user pass, so it returns only models the user is linked to through designer relations.
	 */
	private Set<String> getAwsOrgPermRealtionRepositoryByUser(UserContext uc, String category, boolean isPublish) {
		Set<String> result = new HashSet<String>();
		String userId = uc.getUID();
		Set<String> roleIds = new HashSet<String>();
		RoleModel roleModel = uc.getRoleModel();
		roleIds.add(roleModel.getId());
		List<UserMapModel> userMapModels = UserMapCache.getMapListOfUser(userId);
		if(!isEmpty(userMapModels)) {
			for(UserMapModel role : userMapModels) {
				roleIds.add(role.getRoleId());
			}
		}
		
		List<DesignerShapeRelationModel> list = DesignerShapeRelationCache.getListByRelationShapeId("00000000-0000-0000-0000-000000000000", "00000000-0000-0000-0000-000000000000");
		if(!isEmpty(list)) {
			for(DesignerShapeRelationModel model : list) {
				JSONObject object = JSONObject.parseObject(model.getRelationShapeText());
				if("user".equalsIgnoreCase(object.getString("type")) && uc.getUID().equals(object.getString("id")))
				{
					PALRepositoryModel p = (PALRepositoryModel) PALRepositoryCache.getCache().get(model.getFileId());
					if(p != null) 
					{
						if(isPublish)
						{
							if(p.isPublish())
							{
								if(UtilString.isEmpty(category)) {
									result.add(p.getId());
								}
								else if(p.getMethodCategory().equals(category)) {
									result.add(p.getId());
								}
							}
						}
						else {
							if(UtilString.isEmpty(category)) {
								result.add(p.getId());
							}
							else if(p.getMethodCategory().equals(category)) {
								result.add(p.getId());
							}
						}
					}
				}
				if("role".equalsIgnoreCase(object.getString("type")) && roleIds.contains(object.getString("id")))
				{
					PALRepositoryModel p = (PALRepositoryModel) PALRepositoryCache.getCache().get(model.getFileId());
					if(p != null) 
					{
						if(isPublish)
						{
							if(p.isPublish())
							{
								if(UtilString.isEmpty(category)) {
									result.add(p.getId());
								}
								else if(p.getMethodCategory().equals(category)) {
									result.add(p.getId());
								}
							}
						}
						else {
							if(UtilString.isEmpty(category)) {
								result.add(p.getId());
							}
							else if(p.getMethodCategory().equals(category)) {
								result.add(p.getId());
							}
						}
					}
				}
				
			}
		}
		return result;
	}
	
	/**
	 * Only the duty-user pass: models in normal workspaces whose duty user is the current user,
	 * whose method category equals category, and, when isPublish is set, that are published.
	 */
	private Set<String> getPermRepositoryByDutyPerson(UserContext uc, String category, boolean isPublish) {
		Set<String> result = new HashSet<String>();
		String userId = uc.getUID();
		CoeWorkSpace workSpace = new CoeWorkSpace();
		List<CoeWorkSpaceModel> wsList = workSpace.getNormalCoeWorkSpaceModelRecodes();
		if(!isEmpty(wsList)) {
			for(CoeWorkSpaceModel model: wsList) {
				Iterator<PALRepositoryModel> iterator = PALRepositoryCache.getByWsId(model.getUUId());
				while(iterator.hasNext()) {
					PALRepositoryModel pModel = iterator.next();
					if(pModel != null && pModel.getMethodCategory().equals(category))
					{
						if(userId.equals(pModel.getDutyUser()))
						{
							if(isPublish) {
								if(pModel.isPublish()) {
									result.add(pModel.getId());
								}
							}else {
								result.add(pModel.getId());
							}
						}
					}
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Models linked through a "department" relation to deptId, filtered by category as in the user
	 * variant. The outer check already requires a published model, so isPublish false still yields
	 * published models only.
	 */
	private Set<String> getAwsOrgPermRepositoryByDept(UserContext uc, String category, String deptId, boolean isPublish) {
		Set<String> result = new HashSet<String>();
		List<DesignerShapeRelationModel> list = DesignerShapeRelationCache.getListByRelationShapeId("00000000-0000-0000-0000-000000000000", "00000000-0000-0000-0000-000000000000");
		if(!isEmpty(list)) {
			for(DesignerShapeRelationModel model : list) {
				JSONObject object = JSONObject.parseObject(model.getRelationShapeText());
				if("department".equalsIgnoreCase(object.getString("type")) && deptId.equals(object.getString("id")))
				{
					PALRepositoryModel p = (PALRepositoryModel) PALRepositoryCache.getCache().get(model.getFileId());
					if(p != null && p.isPublish()) 
					{
						if(isPublish)
						{
							if(p.isPublish())
							{
								if(UtilString.isEmpty(category)) {
									result.add(p.getId());
								}
								else if(p.getMethodCategory().equals(category)) {
									result.add(p.getId());
								}
							}
						}
						else {
							if(UtilString.isEmpty(category)) {
								result.add(p.getId());
							}
							else if(p.getMethodCategory().equals(category)) {
								result.add(p.getId());
							}
						}
					}
				}
			}
		}
		return result;
	}
	
	// 内部作流程权限的工作空间
	private Set<String> getAwsOrgPermWsByUser(UserContext uc, String category) {
		// Workspaces holding at least one published, org-permitted model; workspaces of uncached
		// models or inactive workspaces are left out.
		Set<String> wsIds = new HashSet<String>();
		Set<String> repositoryIds = getAwsOrgPermRepositoryByUser(uc, category, true);
		for(String repositoryId: repositoryIds) {
    		PALRepositoryModel model = (PALRepositoryModel) PALRepositoryCache.getCache().get(repositoryId);
    		if(model != null && PALRepositoryQueryAPIManager.getInstance().isActiveWorkSpace(model.getWsId()))
    			wsIds.add(model.getWsId());
    	}
		return wsIds;
	}
	
	/*********
	 * PAL权限工作空间 wsList 其数据结构为 map.put("wsId": id) map.put("wsName": name)
	 * 
	 * 
	 * @param uc
	 * @param roleId
	 * @return
	 */
	private List<Map<String, String>> getPermRepositoryVersionIdByUser(UserContext uc, String roleId) {
		PALRepository dao = new PALRepository();
		List<Map<String, String>> wsList = dao.getWorkSpaceListByPublishRole(roleId, true, true);
		if (null != wsList && wsList.size() > 0) {
			List<Map<String, String>> removeList = new ArrayList<Map<String, String>>();
			for (Map<String, String> ws : wsList) {
        	    boolean isActive = PALRepositoryQueryAPIManager.getInstance().isActiveWorkSpace(ws.get("wsId"));
        	    if(!isActive) {
        	    	removeList.add(ws);
        	    }
        	}
        	wsList.removeAll(removeList);
		}
		return wsList;
	}
	
	
	/**
	 * Workspaces the user may browse: the role's workspaces with inactive ones removed, plus any
	 * workspace reached only through org permissions. The result is never null; org-only
	 * workspaces are appended after the role's, in Set iteration order.
	 */
	private List<Map<String, String>> getPalAndAwsPermRepositoryVersionIdByUser(UserContext uc, String roleId, String category) {
		PALRepository dao = new PALRepository();
		List<Map<String, String>> wsList = dao.getWorkSpaceListByPublishRole(roleId, false, true);
		if (null != wsList && wsList.size() > 0) {
			List<Map<String, String>> removeList = new ArrayList<Map<String, String>>();
			for (Map<String, String> ws : wsList) {
	    	    boolean isActive = PALRepositoryQueryAPIManager.getInstance().isActiveWorkSpace(ws.get("wsId"));
	    	    if(!isActive) {
	    	    	removeList.add(ws);
	    	    }
	    	}
	    	wsList.removeAll(removeList);
		}
		// Normalised to an empty list so the merge below can append to it.
		if(wsList==null) {
			wsList = new ArrayList<Map<String, String>>();
		}
		// category narrows the org lookup; null means any category, though the duty-user part then
		// contributes nothing.
		Set<String> wsIds = getAwsOrgPermWsByUser(uc, category);
		if(wsIds.size()>0) {
			// Ids already listed, so a workspace reached both ways appears once.
			Set<String> temp = new HashSet<String>();
			for(Map<String, String> ws : wsList) {
				temp.add(ws.get("wsId"));
			}
			CoeWorkSpace wsDao = new CoeWorkSpace();
			for(String wsId : wsIds) {
				if(!temp.contains(wsId)) {
					// Workspace records that cannot be loaded are skipped.
					CoeWorkSpaceModel model = wsDao.getInstance(wsId);
					if(model!=null) {
						Map<String, String> result = new HashMap<String, String>();
						result.put("wsId", model.getUUId());
						result.put("wsName", model.getWsName());
						wsList.add(result);
					}
				}
			}
		}
		return wsList;
	}
	

	/**
	 * Common parameters of the xpages queries: the role id, chosen as in getHomePage, and a row
	 * limit. A non-empty count such as "5" gives {c: 5, limit: true}; an empty or null count gives
	 * {c: 0, limit: false}. A non-numeric count throws NumberFormatException from
	 * Integer.parseInt.
	 */
	private JSONObject getXPagesBasicParam(UserContext uc, String count) {
		String isIntegrationAWSUser = SDK.getAppAPI().getProperty("com.evvalio.apps.coe.pal.publisher", "isIntegrationAWSUser");
		String roleId = "";
		if ("false".equals(isIntegrationAWSUser)) {
			roleId = "0";
		} else {
			roleId = uc.getRoleModel().getId();
		}
		boolean limit = true;
		int c = 0;
		if (!UtilString.isEmpty(count)) {
			c = Integer.parseInt(count);
		} else {
			limit = false;
		}
		JSONObject object = new JSONObject();
		object.put("roleId", roleId);
		object.put("c", c);
		object.put("limit", limit);
		return object;
	}

	/**
	 * Keeps one entry per version where possible: every published model first, in list order, then
	 * in-use models whose version has no published model. Models neither published nor in use are
	 * dropped. Example: version A with in-use a1 and published a2 plus version B with only in-use
	 * b1 gives [a2, b1]. Null or empty input is returned unchanged.
	 */
	private List<PALRepositoryModel> filterPublisherData(List<PALRepositoryModel> list) {
		if(list != null && list.size() > 0) {
			List<PALRepositoryModel> tempList = new ArrayList<PALRepositoryModel>();
			Set<String> idSet = new HashSet<String>();
			for(PALRepositoryModel model : list) {
				if(model.isPublish()) {
					idSet.add(model.getVersionId());
					tempList.add(model);
				}
			}
			for(PALRepositoryModel model : list) {
				if(model.isUse() && !idSet.contains(model.getVersionId())) {
					tempList.add(model);
				}
			}
			list = tempList;
		}
		return list;
	}
	
	/**
	 * 流程发布的列表查询
	 * @param uc
	 * @param count
	 * @return
	 */
	public String commonProcessQuery(UserContext uc, String count) {
		String category = "process";
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("sid", uc.getSessionId());
		result.put("uid", uc.getUID());
		JSONObject param = getXPagesBasicParam(uc, count);
		String roleId = param.getString("roleId");
		boolean limit = param.getBooleanValue("limit");
		int c = param.getIntValue("c");
		PublishListHistory pHistory = new PublishListHistory();
		JSONArray array = new JSONArray();
		List<Map<String, String>> wsList = getPalAndAwsPermRepositoryVersionIdByUser(uc, roleId, category);
		if(wsList != null && wsList.size() > 0) {
			PublishCommonDao commonDao = new PublishCommonDao();
			// Quoted, comma-separated workspace ids for the DAO; the trailing comma is dropped
			// below, so ws1 and ws2 give "'ws1','ws2'".
			StringBuffer wsIds = new StringBuffer();
			String sqlParam = "";
			for(Map<String, String> map : wsList) {
				wsIds.append("'").append(map.get("wsId")).append("'").append(",");
			}
			if(wsIds.length() > 0) {
				sqlParam = wsIds.substring(0, wsIds.length() - 1);
			}
			// The DAO returns a pair: element 0 is the ordered list of entry ids, element 1 a JSON
			// object holding each entry's data by id.
			Object commons[] = commonDao.getCommonDataByWsIds(sqlParam, category);
			List<String> list = (ArrayList<String>)commons[0];
			JSONObject datas = (JSONObject)commons[1];
			if(list != null && list.size() > 0) {
				PALRepository repositoryDao = new PALRepository();
				// Permitted version ids: those granted to the role in these workspaces, plus the
				// versions of the models the user reaches through org permissions.
				Set<String> versionIds = repositoryDao.getRepositoryVersionIdListByPublishRole(roleId, sqlParam, category);
				Set<String> repositoryIds = getAwsOrgPermRepositoryByUser(uc, category, true);
				for(String str : repositoryIds) {
					versionIds.add(PALRepositoryCache.getCache().get(str).getVersionId());
				}
				
				int index = 0;
				List<JSONObject> list1 = new ArrayList<JSONObject>();
				for(String id : list) {
					// index counts emitted rows only; skipped or deferred entries do not use up
					// the limit.
					if(limit && index >= c) {
						break;
					}
					JSONObject data = datas.getJSONObject(id);
					int sort = data.getIntValue("sort");
					// Entries with sort 0 are deferred to list1 and emitted only after every entry
					// with a non-zero sort.
					if(sort == 0) {
						list1.add(data);
						continue;
					}
					// All models of the entry's version in its workspace; the first published and
					// permitted one is emitted and the break keeps it to one row per entry.
					List<PALRepositoryModel> temps = PALRepositoryCache.getByVersionId(data.getString("wsId"), data.getString("plversionId"));
					if(temps != null && temps.size() != 0) {
						for(PALRepositoryModel model : temps) {
							if(model.isPublish() && versionIds.contains(model.getVersionId())) {
								JSONObject object = new JSONObject();
								object.put("id", model.getId());
								object.put("name", model.getName());
								object.put("versionId", model.getVersionId());
								object.put("method", model.getMethodId());
								object.put("date", model.getPublishDate() == null ? "" : model.getPublishDate());
								// Latest publish task id of the model from history; missing ids
								// become "".
								String taskId = pHistory.getLastPublishTaskIdByModelId(model.getId());
								object.put("taskId", taskId == null ? "" : taskId);
								array.add(object);
								index++;
								break;
							}
						}
					}
				}
				
				// Second pass over the deferred entries, sharing index and the limit with the
				// first pass.
				for(JSONObject data : list1) {
					if(limit && index >= c) {
						break;
					}
					List<PALRepositoryModel> temps = PALRepositoryCache.getByVersionId(data.getString("wsId"), data.getString("plversionId"));
					if(temps != null && temps.size() != 0) {
						for(PALRepositoryModel model : temps) {
							if(model.isPublish() && versionIds.contains(model.getVersionId())) {
								JSONObject object = new JSONObject();
								object.put("id", model.getId());
								object.put("name", model.getName());
								object.put("versionId", model.getVersionId());
								object.put("method", model.getMethodId());
								object.put("date", model.getPublishDate() == null ? "" : model.getPublishDate());
								String taskId = pHistory.getLastPublishTaskIdByModelId(model.getId());
								object.put("taskId", taskId == null ? "" : taskId);
								array.add(object);
								index++;
								break;
							}
						}
					}
				}
			}
		}
		result.put("data", array);
		return HtmlPageTemplate.merge("com.evvalio.apps.coe.pal.publisher", "publish.client.xpages.common.html", result);
	}
	
	/**
	 * 流程使用频率的列表视图
	 * @param uc
	 * @param count
	 * @return
	 */
	public String frequencyProcessQuery(UserContext uc, String count) {
		String category = "process";
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("sid", uc.getSessionId());
		result.put("uid", uc.getUID());
		JSONObject param = getXPagesBasicParam(uc, count);
		String roleId = param.getString("roleId");
		boolean limit = param.getBooleanValue("limit");
		int c = param.getIntValue("c");
		JSONArray array = new JSONArray();
		List<Map<String, String>> wsList = getPalAndAwsPermRepositoryVersionIdByUser(uc, roleId, category);
		if(wsList != null && wsList.size() > 0) {
			PublishFrequencyDao frequencyDao = new PublishFrequencyDao();
			StringBuffer wsIds = new StringBuffer();
			String sqlParam = "";
			for(Map<String, String> map : wsList) {
				wsIds.append("'").append(map.get("wsId")).append("'").append(",");
			}
			if(wsIds.length() > 0) {
				sqlParam = wsIds.substring(0, wsIds.length() - 1);
			}
			// Same pair shape as the common data: ordered entry ids, then a JSON object of entry
			// data keyed by id.
			Object frequencyModels[] = frequencyDao.getDatasOrderByCount(sqlParam, category);
			List<String> list = (ArrayList<String>)frequencyModels[0];
			JSONObject datas = (JSONObject)frequencyModels[1];
			PublishListHistory pHistory = new PublishListHistory();
			if(list != null && list.size() > 0) {
				PALRepository repositoryDao = new PALRepository();
				Set<String> versionIds = repositoryDao.getRepositoryVersionIdListByPublishRole(roleId, sqlParam, category);
				Set<String> repositoryIds = getAwsOrgPermRepositoryByUser(uc, category, true);
				for(String str : repositoryIds) {
					versionIds.add(PALRepositoryCache.getCache().get(str).getVersionId());
				}
				
				int index = 0;
				// Entry order is the DAO's count order, so the first count rows are the most used
				// permitted ones.
				for(String id : list) {
					if(limit && index >= c) {
						break;
					}
					
					JSONObject data = datas.getJSONObject(id);
					List<PALRepositoryModel> temps = PALRepositoryCache.getByVersionId(data.getString("wsId"), data.getString("plversionId"));
					if(temps != null && temps.size() != 0) {
						for(PALRepositoryModel model : temps) {
							if(model.isPublish() && versionIds.contains(model.getVersionId())) {
								JSONObject object = new JSONObject();
								object.put("id", model.getId());
								object.put("name", model.getName());
								object.put("versionId", model.getVersionId());
								object.put("count", data.getString("count"));
								object.put("method", model.getMethodId());
								object.put("date", model.getPublishDate() == null ? "" : model.getPublishDate());
								String taskId = pHistory.getLastPublishTaskIdByModelId(model.getId());
								object.put("taskId", taskId == null ? "" : taskId);
								array.add(object);
								index++;
								break;
							}
						}
					}
				}
			}
		}
		result.put("data", array);
		return HtmlPageTemplate.merge("com.evvalio.apps.coe.pal.publisher", "publish.client.xpages.frequency.html", result);
	}
	
	/**
	 * 根据某一个类型进行数据列表查询
	 * @param uc
	 * @param count
	 * @param category
	 * @param page
	 * @return
	 */
	public String queryDataBycategory(UserContext uc, String count, String category, String page) {
		// page is spliced into the template file name, so names containing "/", "\" or ".." are
		// rejected before anything else runs.
		if(page != null && (page.contains("/") || page.contains("\\") || page.contains(".."))) {
			throw new IllegalArgumentException("Invalid page name: " + page);
		}
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("sid", uc.getSessionId());
		result.put("uid", uc.getUID());
		JSONObject param = getXPagesBasicParam(uc, count);
		String roleId = param.getString("roleId");
		boolean limit = param.getBooleanValue("limit");
		int c = param.getIntValue("c");
		JSONArray array = new JSONArray();
		List<Map<String, String>> wsList = getPalAndAwsPermRepositoryVersionIdByUser(uc, roleId, category);
		if(wsList != null && wsList.size() > 0) {
			StringBuffer wsIds = new StringBuffer();
			String sqlParam = "";
			for(Map<String, String> map : wsList) {
				wsIds.append("'").append(map.get("wsId")).append("'").append(",");
			}
			if(wsIds.length() > 0) {
				sqlParam = wsIds.substring(0, wsIds.length() - 1);
			}
			int index = 0;
			PALRepository dao = new PALRepository();
			// Role-permitted models of this category in the permitted workspaces, in DAO order.
			List<PALRepositoryModel> plList =  dao.getRepositoryListByPublishRoleAndCategory(roleId, sqlParam, category);
			//增加授权的数据到列表中，排序
			Set<String> repositoryIds = getAwsOrgPermRepositoryByUser(uc, category, true);
			// Org-permitted models missing from the DAO list are appended, and only then is the
			// list re-sorted; with no org-permitted models the DAO order stays.
			if(repositoryIds != null && repositoryIds.size() > 0) {
				if(plList == null) {
					plList = new ArrayList<PALRepositoryModel>();
				}
				// Ids already in the list, so a model reached both ways appears once.
				Set<String> idSet = new HashSet<String>();
				for(PALRepositoryModel plModel : plList) {
					idSet.add(plModel.getId());
				}
				for(String id : repositoryIds) {
					PALRepositoryModel awsModel = (PALRepositoryModel)PALRepositoryCache.getCache().get(id);
					if(!idSet.contains(id) && awsModel != null) {
						plList.add(awsModel);
					}
				}
				//排序处理
				Collections.sort(plList, new Comparator<PALRepositoryModel>(){
					@Override
					public int compare(PALRepositoryModel o1, PALRepositoryModel o2) {
						Timestamp p1 = o1.getPublishDate();
						Timestamp p2 = o2.getPublishDate();
						if(p1 == null || p2 == null) {
							if(p1 != p2) {
								return p1 == null ? 1 : -1;
							}
						} else if(!p1.equals(p2)) {
							return p2.compareTo(p1);
						}
						int level1 = o1.getLevel();
						int level2 = o2.getLevel();
						if(level1 != level2) {
							return level1 - level2;
						}
						int order1 = o1.getOrderIndex();
						int order2 = o2.getOrderIndex();
						return order1 - order2;
					}
				});
			}
			
			if(plList != null && plList.size() > 0) {
				for(PALRepositoryModel plModel : plList) {
					JSONObject object = new JSONObject();
					object.put("id", plModel.getId());
					object.put("name", plModel.getName());
					object.put("versionId", plModel.getVersionId());
					object.put("date", plModel.getPublishDate() == null ? "" : plModel.getPublishDate());
					object.put("method", plModel.getMethodId());
					// These rows carry no task id; the client receives an empty string.
					object.put("taskId",""); 
					array.add(object);
					index++;
					// The limit is checked after adding, so a count of 2 yields exactly two rows.
					if(limit && index >= c) {
						break;
					}
				}
			}
		}
		result.put("data", array);
		return HtmlPageTemplate.merge("com.evvalio.apps.coe.pal.publisher", "publish.client.xpages." + page + ".html", result);
	}
	
	/**
	 * 流程变更通知列表
	 * @param uc
	 * @return
	 */
	public String queryNotificationData(UserContext uc, String start, String count) {
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("sid", uc.getSessionId());
		result.put("uid", uc.getUID());
		JSONObject param = getXPagesBasicParam(uc, count);
		String roleId = param.getString("roleId");
		int startNum = -1;
		if(!UtilString.isEmpty(start)) {
			startNum = Integer.parseInt(start);
		}
		int limitNum = 10;
		if(!UtilString.isEmpty(count)) {
			limitNum = Integer.parseInt(count);
		}
		JSONArray array = new JSONArray();
		PublishListHistory dao = new PublishListHistory();
		List<PublishListHistoryModel> modelList = dao.getPublishListHistory();
		if(!isEmpty(modelList)) {
			PALRepository repository = new PALRepository();
			// Model ids, not version ids, are what history rows are matched against, so every
			// cached model of each permitted version is added.
			Set<String> palVersionIds = repository.getPalVersionIdByroleId(roleId);
			Set<String> palProcessIds = new HashSet<String>();
			for(String versionId : palVersionIds) {
				List<PALRepositoryModel> list = PALRepositoryCache.getByVersionId(versionId);
				if(!isEmpty(list)) {
					for(PALRepositoryModel model : list) {
						palProcessIds.add(model.getId());
					}
				}
			}
			// Org-permitted models of any category, published only.
			Set<String> awsProcessIds = getAwsOrgPermRepositoryByUser(uc, null, true);
			for(String id : awsProcessIds) {
				String tempVer = (PALRepositoryCache.getCache().get(id)).getVersionId();
				// palProcessIds holds model ids, so the ids of authorised models are added to it
				// directly and match history rows by repository id.
				if(!palProcessIds.contains(id)) {
					palProcessIds.add(id);
				}
			}
			int index = 0;
			for(PublishListHistoryModel model : modelList) {
				if(index >= limitNum) {
					break;
				}
				// Rows for models outside the permitted set are skipped without counting toward
				// the limit.
				if(!palProcessIds.contains(model.getPalRepositoryId())) {
					continue;
				}
				PALRepositoryModel repositoryModel = PALRepositoryCache.getCache().get(model.getPalRepositoryId());
				// A history row whose model is no longer cached is skipped.
				if(repositoryModel == null) {
					continue;
				}
				JSONObject object =  new JSONObject();
				String actionType = model.getActionType();
				object.put("type", actionType);
				object.put("date", model.getPublishDate());
				String intro = "";
				// Action codes map to display texts for new publish, change and stop; any other
				// code leaves intro empty.
				if("N".equals(actionType)) {
					intro = "新发布";
				} else if("C".equals(actionType)) {
					intro = "变更";
				} else if("S".equals(actionType)) {
					intro = "停用";
				}
				object.put("intro", intro);
				object.put("method", repositoryModel.getMethodId());
				object.put("desc", model.getPublishDesc());
				object.put("pid", model.getpId());
				// Description of the publish batch the row belongs to, read from the
				// publish-history cache by pId.
				PublishHistoryModel pModel = PublishHistoryCache.getModel(model.getpId());
				object.put("pDesc", pModel.getPublishDesc());
				object.put("id", model.getPalRepositoryId());
				object.put("name", repositoryModel.getName());
				// Version rendered as display text by VersionUtil.
				object.put("version", VersionUtil.getVersionStr(repositoryModel.getVersion()));
				object.put("isPublish", repositoryModel.isPublish() ? "1" : "0");
				String taskId = model.getTaskId();
				object.put("taskId", taskId == null ? "" : taskId);
				array.add(object);
				index++;
			}
		}
		result.put("data", array);
		return HtmlPageTemplate.merge("com.evvalio.apps.coe.pal.publisher", "publish.client.xpages.notification.html", result);
	}
	
	/**
	 * 获取到流程地图的资产库和组织数据
	 * @param uc
	 * @return
	 */
	public String processmapWsAndOrgDataQuery(UserContext uc) {
		// Selector data for the process map: workspaces whose state is 0 and every company from
		// the organisation API.
		ResponseObject ro = ResponseObject.newOkResponse();
		List<CoeWorkSpaceModel> wsList = CoeWorkSpaceDaoFactory.createCoeWorkSpace().getCoeWorkSpaceModelRecodesNoPage();
		JSONArray wsArray = new JSONArray();
		if(!isEmpty(wsList)) {
			for(CoeWorkSpaceModel ws : wsList) {
				// Only state 0 workspaces are offered; the others are left out of wsData.
				if(ws.getWsState() == 0) {
					JSONObject object = new JSONObject();
					object.put("text", ws.getWsName());
					object.put("id", ws.getUUId());
					wsArray.add(object);
				}
			}
		}
		List<CompanyModel> cList = SDK.getORGAPI().getCompanys();
		JSONArray orgArray = new JSONArray();
		if(!isEmpty(cList)) {
			for(CompanyModel company : cList) {
				JSONObject object = new JSONObject();
				object.put("text", company.getName());
				object.put("id", company.getId());
				orgArray.add(object);
			}
		}
		ro.put("wsData", wsArray);
		ro.put("orgData", orgArray);
		return ro.toString();
	}
	
	/**
	 * 查询流程地图所要的数据
	 * @param uc
	 * @return
	 */
	public String queryProcessmapData(UserContext uc, String wsId, String orgId) {
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("sid", uc.getSessionId());
		result.put("uid", uc.getUID());
		JSONObject param = getXPagesBasicParam(uc, null);
		String roleId = param.getString("roleId");
		
		List<Map<String, String>> wsList = getPalAndAwsPermRepositoryVersionIdByUser(uc, roleId, "process");
		if(wsList != null && wsList.size() > 0) {
			Set<String> wsIds = new HashSet<String>();
			for(Map<String, String> map : wsList) {
				wsIds.add(map.get("wsId"));
			}
			 
			//默认选择第一个
			if(UtilString.isEmpty(wsId) || !wsIds.contains(wsId)) {
				Map<String, String> wsMap = wsList.get(0);
				wsId = wsMap.get("wsId");
			}
		}
		
		
		// At most three top-level nodes that are, or contain, a published permitted process.
		JSONArray processData = getUsedModelsByPid(roleId, wsId, "process");
		result.put("processData", processData);
		
		List<CompanyModel> orgList = SDK.getORGAPI().getCompanys();
		if(orgList != null && orgList.size() > 0) {
			Set<String> orgIds = new HashSet<String>();
			for(int i = 0; i < orgList.size(); i++) {
				// Only open companies count as valid selections.
				if(!orgList.get(i).isClosed()) {
					orgIds.add(orgList.get(i).getId());
				}
			}
			//默认选择第一个
			if(UtilString.isEmpty(orgId) || !orgIds.contains(orgId)) {
				orgId = orgList.get(0).getId();
			}
		}
		JSONArray deptData = getDeptsByCompany(orgId);
		result.put("deptData", deptData);
		result.put("wsId", wsId);
		result.put("orgId", orgId);
		return HtmlPageTemplate.merge("com.evvalio.apps.coe.pal.publisher", "publish.client.xpages.processmap.html", result);
	}
	
	/**
	 * Returns up to three open departments of the company, in the order the organisation API lists
	 * them.
	 */
	private JSONArray getDeptsByCompany(String orgId) {
		JSONArray result = new JSONArray();
		//查询组织下面的部门，最多取前三个未关闭的部门
		List<DepartmentModel> list = SDK.getORGAPI().getDepartmentsByCompanyId(1, orgId);
		int index = 0;
		for(DepartmentModel model : list) {
			if(model.isClosed()) {
				continue;
			}
			JSONObject object = new JSONObject();
			object.put("id", model.getId());
			object.put("name", model.getName());
			result.add(object);
			index++;
			if(index >= 3) {
				break;
			}
		}
		return result;
	}

    /**
     * Top-level process nodes of the workspace for the map panel. A node is emitted when it, or
     * any of its descendants, is published and its version is permitted; listing stops after the
     * third emitted node.
     */
    private JSONArray getUsedModelsByPid(String roleId, String wsId, String parentId) {
    	JSONArray result=new JSONArray();
    	if (!UtilString.isEmpty(wsId)) {
    		// Direct children of the "process" root in this workspace; the parentId argument does
    		// not change this lookup.
    		List<PALRepositoryModel> list= IteratorUtils.toList(PALRepositoryCache.getByPid(wsId, "process"));
    		// Reduced to one model per version, preferring the published one.
    		list = filterPublisherData(list);
    		if (list != null&&list.size()>0) {
    			Collections.sort(list, new Comparator<PALRepositoryModel>() {
    				@Override
    				public int compare(PALRepositoryModel arg0, PALRepositoryModel arg1) {
    					return arg0.getOrderIndex() > arg1.getOrderIndex() ? 1 : (arg0.getOrderIndex() < arg1.getOrderIndex() ? -1 : 0);
    				}
    			});
    			PALRepository dao = new PALRepository();
    			// Role-permitted versions in this workspace only; org-permitted versions are added
    			// next, using the user in _uc.
    			Set<String> idSet = dao.getRepositoryVersionIdListByPublishRole(roleId, "'"+wsId+"'","process");
    			Set<String> relationAwsIdSet=getAwsOrgPermRepositoryByUser(_uc, "process", true);
    			if (relationAwsIdSet!=null && relationAwsIdSet.size()>0) {
					for(String awsId:relationAwsIdSet) {
						idSet.add(PALRepositoryCache.getCache().get(awsId).getVersionId());	
					}			
				}		
    			int index=0;
    			for(PALRepositoryModel model:list) {
    				boolean flag=false;
    				if (model.isPublish() && idSet.contains(model.getVersionId())) {
    					JSONObject object=new JSONObject();
    					object.put("id", model.getId());
    					object.put("name", model.getName());
    					result.add(object);
    					index++;
    					flag=true;
    				}else {
    					Set<String> ids=new HashSet<String>();
    					List<PALRepositoryModel> subList=new ArrayList<PALRepositoryModel>();
    					// Collects every descendant of the node; ids guards the walk against
    					// visiting a model twice.
    					PALRepositoryCache.getAllChildrenModelsByPid(wsId, model.getId(), subList, ids);
    					if (subList!=null && subList.size()>0) {
    						for(PALRepositoryModel childrenModel:subList) {
    							if (childrenModel.isPublish() && idSet.contains(childrenModel.getVersionId())) {
    								JSONObject object=new JSONObject();
    		    					// The emitted row is the top-level node, not the descendant
    		    					// that qualified it.
    		    					object.put("id", model.getId());
    		    					object.put("name", model.getName());
    		    					result.add(object);
    		    					index++;
    		    					flag=true;
    		    					break;
								}
							}    						
    					}   	
    				}
    				// Checked only after a node was emitted, so non-qualifying nodes never end the
    				// walk.
    				if (index>=3&&flag) {
						break;
					}
    			}
    		}
    	}
    	return result;
    }

    /**
     * Search page shell: permitted workspaces with the given one preselected, and search scopes
     * built from the xpages templates bound to templateId, plus the logo.
     */
    public String search(UserContext uc, String text, String type, String templateId, String wsId) {
        Map<String, Object> result = new HashMap<>();
        result.put("sid", uc.getSessionId());
        result.put("uid", uc.getUID());
        result.put("text", text);
        result.put("type", type);
        result.put("templateId", templateId);
      //获取用户的角色
		JSONObject param = getXPagesBasicParam(uc, null);
		String roleId = param.getString("roleId");
		//获取当前登陆角色下的体系
		List<Map<String, String>> wsList = getPalAndAwsPermRepositoryVersionIdByUser(uc,roleId,null);
		JSONArray ws = new JSONArray();
	      if (wsList != null&&wsList.size()>0) {
	          for (int i = 0; i < wsList.size(); i++) {
	              JSONObject object = new JSONObject();
	              object.put("id", wsList.get(i).get("wsId"));
	              object.put("text",wsList.get(i).get("wsName"));
	              // initDisplay "1" marks the workspace the page opens with; all others get "0".
	              if (wsId != null&&wsId.equals(wsList.get(i).get("wsId"))) {
	            	  object.put("initDisplay", "1");
				} else {
					object.put("initDisplay", "0");
				}
	              ws.add(object);
	          }
	      }
          result.put("ws", ws);
          // "all" is always the first scope; xpages panels add more below.
          JSONArray scope = new JSONArray();
          JSONObject object = new JSONObject();
          object.put("name", "已发布文件");
          object.put("type", "all");
          scope.add(object);
          //资讯
          String sourceAppId = "com.evvalio.apps.coe.pal.publisher";
          String aslp = "aslp://com.evvalio.apps.addons.xpages/queryCwListByTemplateId";
          Map<String, Object> params = new HashMap<>();
          params.put("templateId", templateId);
          params.put("sid", uc.getSessionId());
          AppAPI appAPI = SDK.getAppAPI();
          // Asks the xpages app, through an ASLP call made as the publisher app, for the panels
          // configured under templateId.
          ResponseObject xpagesList = appAPI.callASLP(appAPI.getAppContext(sourceAppId), aslp, params);
          JSONObject data = JSONObject.parseObject(xpagesList.toDataString());
          JSONArray cwList = data.getJSONArray("cwList");
          for (int i = 0; i < cwList.size(); i++) {
              // Each panel's first sub entry supplies the name and URL used here.
              JSONObject obj = cwList.getJSONObject(i).getJSONArray("subList").getJSONObject(0);
              JSONObject obj2 = new JSONObject();
              // The banner panel is skipped; other panels become scopes only when their URL
              // follows the publisher_xpages_<type>_msg pattern.
              if (!obj.getString("cwUrl").contains("com.evvalio.apps.publisher_xpages_banner_msg")) {
            	  obj2.put("name", obj.getString("cwName"));
                  String url = obj.getString("cwUrl");
                  if(url.contains("com.evvalio.apps.publisher_xpages_")) {
                  	// The scope type is the text between "xpages_" and "_msg": a URL containing
                  	// publisher_xpages_common_msg gives "common".
                  	String type2 = url.substring(url.indexOf("xpages_") + 7, url.indexOf("_msg"));
                  	obj2.put("type", type2);
                      scope.add(obj2);
                  }
			}
          }
          
          result.put("scope", scope);
          JSONObject logoObject = getLogoImgPath(uc);
          result.put("logoImgPath", logoObject.getString("src"));
        return HtmlPageTemplate.merge("com.evvalio.apps.coe.pal.publisher", "publish.client.search.html", result);
    }

    /**
     * Paged search behind the search page: restricts the query to the permitted workspaces (or the
     * chosen one if permitted) and dispatches on searchType.
     */
    public String searchData(UserContext uc, String searchText, String searchType, String searchWsId, int start, int pageLimit) {
		JSONObject param = getXPagesBasicParam(uc, null);
		// 获取用户的角色
		String roleId = param.getString("roleId");
		
		//获取当前登陆角色下的体系
		String wsIdsql="";
		// With no workspace chosen, every permitted workspace is searched: "'ws1','ws2'".
		if (UtilString.isEmpty(searchWsId)) {
			List<Map<String, String>> wsList = getPalAndAwsPermRepositoryVersionIdByUser(uc,roleId,null);
			if (wsList != null && wsList.size() > 0) {
				StringBuffer wsIds = new StringBuffer();
				for (Map<String, String> map : wsList) {
					wsIds.append("'").append(map.get("wsId")).append("'").append(",");
				}
				if (wsIds.length() > 0) {
					wsIdsql = wsIds.substring(0, wsIds.length() - 1);
				}
			}
		} else {
			// A chosen workspace is used only when it is among the permitted ones; otherwise
			// wsIdsql stays "".
			List<Map<String, String>> wsList = getPalAndAwsPermRepositoryVersionIdByUser(uc,roleId,null);
			if (wsList != null && wsList.size() > 0) {
				for (Map<String, String> map : wsList) {
					if (searchWsId.equals(map.get("wsId"))) {
						wsIdsql = "'" + map.get("wsId") + "'";
						break;
					}
				}
			}
		}
		
        // Each scope maps to a category: "system" to itsystem, "processmap" and the common and
        // frequency scopes to process; "all" has no category, and any unlisted type returns change
        // notifications.
        switch (searchType) {
            case "all":
                return getAllPublishedData(searchText, wsIdsql,roleId, start, pageLimit, null);
            case "common":
                return getPublishedCommonData(searchText,wsIdsql,roleId,start, pageLimit, "process");
            case "frequency":
                return getPublishedFrequencyData(searchText,wsIdsql,roleId,start, pageLimit,"process");
            case "system":
                return getAllPublishedData(searchText,wsIdsql,roleId, start, pageLimit,"itsystem");
            case "data":
                return getAllPublishedData(searchText,wsIdsql,roleId, start, pageLimit,"data");
            case "control":
                return getAllPublishedData(searchText, wsIdsql,roleId,start, pageLimit,"control");
            case "org":
                return getAllPublishedData(searchText,wsIdsql, roleId, start, pageLimit,"org");
            case "processmap":
                return getAllPublishedData(searchText,wsIdsql, roleId, start, pageLimit,"process");
            default:
                return getPublishNotificationData(searchText, wsIdsql,roleId, start, pageLimit, null);
        }
    }
    
    //获取发布通知的数据
	private String getPublishNotificationData(String searchText, String wsIdsql, String roleId, int start, int pageLimit, String category) {
		ResponseObject ro = ResponseObject.newOkResponse();
		PublishListHistory dao = new PublishListHistory();
		// History rows for the role, workspaces and search text as the DAO filters them; the
		// category argument is not passed on.
		List<JSONObject> modelList=dao.getPublishListHistoryByRole(roleId,null,wsIdsql,searchText);
		PALRepository repository=new PALRepository();
		Set<String> palVersionIds =repository.getPalVersionIdByroleId(roleId);
		Set<String> palProcessIds=new HashSet<String>();
		//最终符合条件的process的id
		for(String versionId:palVersionIds) {
			List<PALRepositoryModel> list=PALRepositoryCache.getByVersionId(versionId);
			if (!isEmpty(list)) {
				for(PALRepositoryModel model:list) {
					palProcessIds.add(model.getId());
				}
			}
		}
		//获取aws中对于组织架构权限的process 的id
		Set<String> awsProcessIds=getAwsOrgPermRepositoryByUser(_uc,null,true);
		//把aws中对于组织架构的repository转换为绑定PAL
		for(String id:awsProcessIds) {
			String tempVer =((PALRepositoryModel) PALRepositoryCache.getCache().get(id)).getVersionId();
			if (!palProcessIds.contains(id)) {
				palProcessIds.add(id);
			}
		}
		List<JSONObject> list=new ArrayList<JSONObject>();
		for(JSONObject object:modelList) {
			String repositoryId=object.getString("repositoryId");
			// History rows are matched against repository ids here: palProcessIds holds repository
			// ids from the role's versions and from the org permission set.
			if (palProcessIds.contains(repositoryId)) {
				list.add(object);
			}
		}
		// Paging: a start past the last row gives an empty page; otherwise the page runs from
		// start to start+pageLimit, cut at the list end. Example: 7 rows, start 5, pageLimit 5
		// gives rows 5 and 6.
		List<JSONObject> subList = null;
		int end = start + pageLimit;
		if (start > list.size() - 1) {
			subList = new ArrayList<JSONObject>();
		} else if (list.size() >= end) {
			subList = list.subList(start, end);
		} else {
			subList = list.subList(start, list.size());
		}
		JSONArray result = new JSONArray();
		for (JSONObject object:subList) {
			JSONObject object2=new JSONObject();
			String repositoryId=object.getString("repositoryId");
			//得到当前的走了发布流程的model
			PALRepositoryModel palModel=(PALRepositoryModel) PALRepositoryCache.getCache().get(repositoryId);
			object2.put("id", palModel.getId());
			object2.put("version", palModel.getVersion());
			String userName="";
			if (UserCache.getModel(object.getString("userId"))!=null) {
				userName=UserCache.getModel(object.getString("userId")).getUserName();
			}
			String actionType=object.getString("actionType");
			String intro="";
			// "N" and "C" get their own labels; every other action code, not only "S", is labelled
			// as stopped.
			switch (actionType) {
			case "N":
				intro="新发布";
				break;
			case "C":
				intro="变更";
				break;			
			default:
				intro="停用";
				break;
			}
			object2.put("name", palModel.getName()+"["+intro+"]");
			object2.put("user", userName);
			object2.put("dept", getDeptPath(object.getString("userId")));
			object2.put("date", object.getTimestamp("publishDate"));	
			object2.put("desc", object.getString("publishDesc"));
			object2.put("isPublish", palModel.isPublish()?"1":"0");
			object2.put("taskId", object.containsKey("taskId")?object.getString("taskId"):"");
			// Display path: the model name with its ancestors' names prefixed by getFilePath.
			StringBuilder sBuilder = new StringBuilder();
			Set<String> idSets=new HashSet<String>();
			sBuilder.append(palModel.getName());
			idSets.add(palModel.getId());
			getFilePath(palModel, sBuilder,idSets);
			object2.put("path", sBuilder.toString());
			result.add(object2);
		}
		ro.put("data", result);
		ro.put("count", result.size());
		return ro.toString();
	}
	
	/**
	 * Returns "" for an empty userId. For a non-empty one, the result is the user's department
	 * prefixed by its ancestors, each followed by "&gt;".
	 */
	private String getDeptPath(String userId) {
		// idSets is seeded with the user's own department before the ancestor walk.
		StringBuilder sBuilder=new StringBuilder();
		Set<String> idSets=new HashSet<String>();
		if (!UtilString.isEmpty(userId)) {
			// The path starts from the user's department as reported by the organisation API.
			DepartmentModel model=SDK.getORGAPI().getDepartmentByUser(userId);
			sBuilder.append(model.getName());
			idSets.add(model.getId());
			getDeptPath(model, sBuilder,idSets);
		}	
		return sBuilder.toString();
	}
	
	/**
	 * Prepends each ancestor's name followed by the "&gt;" entity (a ">" in HTML) until a
	 * department with id "0" is reached, whose own name is prepended, or a parent no longer
	 * resolves. Example: user department C under B under A, where A's parent does not resolve,
	 * gives "A&gt;B&gt;C".
	 */
	private void getDeptPath(DepartmentModel model,StringBuilder sBuilder,Set<String> idSets) {
		if(!"0".equals(model.getId())) {
			// A parent already on the path stops the walk, so a cyclic parent chain cannot recurse
			// forever.
			if (!idSets.contains(model.getParentDepartmentId())) {//防死循环
				String parentId =model.getParentDepartmentId();
				DepartmentModel parentModel=SDK.getORGAPI().getDepartmentById(parentId);
				if (parentModel!=null) {
					sBuilder.insert(0, parentModel.getName() + "&gt;");
					idSets.add(parentModel.getId());
					getDeptPath(parentModel, sBuilder,idSets);
				}
			}
		}else {
			sBuilder.insert(0, model.getName() + "&gt;");
		}
	}
    
	/**
	 * Frequency search: role-permitted models from the frequency DAO plus org-permitted models in
	 * the searched workspaces whose name contains the text, then paged as in
	 * getPublishNotificationData.
	 */
	private String getPublishedFrequencyData(String searchText,String wsIdsql,String roleId, int start, int pageLimit,String category) {
		ResponseObject ro = ResponseObject.newOkResponse();
		PALRepository dao = new PALRepository();
		List<PALRepositoryModel> list = dao.getRepositoryFrequencyListByPublishRole(wsIdsql,roleId,searchText,category);
		if (list == null) {
			list = new ArrayList<PALRepositoryModel>();
		}
		Set<String> idSet = new HashSet<String>();
		for (PALRepositoryModel model : list) {
			idSet.add(model.getId());
		}
		boolean flag=false;
		Set<String> awsProcessIds = getAwsOrgPermRepositoryByUser(_uc, category, true);
		if (awsProcessIds != null && awsProcessIds.size() > 0) {
			for (String processId : awsProcessIds) {
				PALRepositoryModel model = (PALRepositoryModel) PALRepositoryCache.getCache().get(processId);
				// The workspace test is a substring search in the quoted workspace list; the name
				// must contain searchText.
				if (model != null &&(wsIdsql.indexOf(model.getWsId())>-1)&& !idSet.contains(model.getId()) && (model.getName().indexOf(searchText) > -1)) {
					list.add(model);
					idSet.add(model.getId());
					flag=true;
				}
			}
		}
		// The DAO's own order is kept unless org models were added, in which case the whole list
		// is re-sorted with MyComparator.
		if (flag) {
			Collections.sort(list, new MyComparator());
		}

		List<PALRepositoryModel> subList = null;
		int end = start + pageLimit;
		if (start > list.size() - 1) {
			subList = new ArrayList<PALRepositoryModel>();
		} else if (list.size() >= end) {
			subList = list.subList(start, end);
		} else {
			subList = list.subList(start, list.size());
		}
		// Only the page slice is assembled, so the last-publish lookups run for at most pageLimit
		// models.
		JSONArray result = assembleData(subList);
		ro.put("data", result);
		ro.put("count", result.size());
		return ro.toString();
	}

	/**
	 * Common search: same merging, sorting and paging as getPublishedFrequencyData, over the DAO's
	 * common list.
	 */
	private String getPublishedCommonData(String searchText, String wsIdsql, String roleId, int start, int pageLimit, String category) {
		ResponseObject ro = ResponseObject.newOkResponse();
		PALRepository dao = new PALRepository();
		List<PALRepositoryModel> list = dao.getRepositoryCommonListByPublishRole(wsIdsql, roleId, searchText,category);
		if (list == null) {
			list = new ArrayList<PALRepositoryModel>();
		}
		Set<String> idSet = new HashSet<String>();
		for (PALRepositoryModel model : list) {
			idSet.add(model.getId());
		}
		boolean flag = false;
		Set<String> awsProcessIds = getAwsOrgPermRepositoryByUser(_uc, category, true);
		if (awsProcessIds != null && awsProcessIds.size() > 0) {
			for (String processId : awsProcessIds) {
				PALRepositoryModel model = (PALRepositoryModel) PALRepositoryCache.getCache().get(processId);
				if (model != null &&(wsIdsql.indexOf(model.getWsId())>-1)&& !idSet.contains(model.getId()) && (model.getName().indexOf(searchText) > -1)) {
					list.add(model);
					idSet.add(model.getId());
					flag = true;
				}
			}
		}
		if (flag) {
			Collections.sort(list, new MyComparator());
		}
		List<PALRepositoryModel> subList = null;
		int end = start + pageLimit;
		if (start > list.size() - 1) {
			subList = new ArrayList<PALRepositoryModel>();
		} else if (list.size() >= end) {
			subList = list.subList(start, end);
		} else {
			subList = list.subList(start, list.size());
		}
		JSONArray result = assembleData(subList);
		ro.put("data", result);
		ro.put("count", result.size());
		return ro.toString();
	}

	/**
	 * Search over all published models of the category, or of every category when category is
	 * null, merged with org-permitted matches and paged like the other two search variants.
	 */
	private String getAllPublishedData(String searchText,String wsIdsql, String roleId, int start, int pageLimit,String category) {
		ResponseObject ro = ResponseObject.newOkResponse();
		PALRepository dao = new PALRepository();
		List<PALRepositoryModel> list = dao.getRepositoryListByPublishRole( wsIdsql,roleId, searchText,category);
		if (list == null) {
			list = new ArrayList<PALRepositoryModel>();
		}
		Set<String> idSet = new HashSet<String>();
		for (PALRepositoryModel model : list) {
			idSet.add(model.getId());
		}
		boolean flag = false;
		Set<String> awsProcessIds = getAwsOrgPermRepositoryByUser(_uc, category, true);
		if (awsProcessIds != null && awsProcessIds.size() > 0) {
			for (String processId : awsProcessIds) {
				PALRepositoryModel model = (PALRepositoryModel) PALRepositoryCache.getCache().get(processId);
				if (model != null &&(wsIdsql.indexOf(model.getWsId())>-1)&& !idSet.contains(model.getId()) && (model.getName().indexOf(searchText) > -1)) {
					list.add(model);
					idSet.add(model.getId());
					flag = true;
				}
			}
		}
		if (flag) {
			Collections.sort(list, new MyComparator());
		}

		List<PALRepositoryModel> subList = null;
		int end = start + pageLimit;
		if (start > list.size() - 1) {
			subList = new ArrayList<PALRepositoryModel>();
		} else if (list.size() >= end) {
			subList = list.subList(start, end);
		} else {
			subList = list.subList(start, list.size());
		}
		JSONArray result = assembleData(subList);
		ro.put("data", result);
		ro.put("count", result.size());
		return ro.toString();
	}

	/**
	 * Newest publish date first when both dates exist and differ; if either date is missing or
	 * both are equal, lower level first, then lower orderIndex. Example: an undated level 2 model
	 * comes before a dated level 3 model, since the comparison falls through to level.
	 */
	private class MyComparator implements Comparator<PALRepositoryModel> {

		@Override
		public int compare(PALRepositoryModel o1, PALRepositoryModel o2) {
			Timestamp p1 = o1.getPublishDate();
			Timestamp p2 = o2.getPublishDate();
			if (p1 != null && p2 != null&&!p1.equals(p2)) {
				return p2.compareTo(p1);
			} else {
				int level1 = o1.getLevel();
				int level2 = o2.getLevel();

				if (level1 != level2) {
					return level1 - level2;
				} else {
					int order1 = o1.getOrderIndex();
					int order2 = o2.getOrderIndex();
					return order1 - order2;
				}
			}
		}
	}

	/**
	 * One row per model: the last publisher's name and department path, publish date, description
	 * and task id from publish history, or empty strings when the model has no history, plus id,
	 * name, version and display path.
	 */
	private JSONArray assembleData(List<PALRepositoryModel> list) {
		PublishListHistory pHistory = new PublishListHistory();
		JSONArray result = new JSONArray();
		for (int i = 0; i < list.size(); i++) {
			PALRepositoryModel model = list.get(i);
			// Latest history entry for the model; null when the model was never published through
			// history.
			JSONObject object = pHistory.getLastPublishByModelId(model.getId());

			JSONObject object2 = new JSONObject();
			if (object != null) {
				String userId = object.getString("userId");
				String userName = "";
				if (UserCache.getModel(userId) != null) {
					userName = UserCache.getModel(userId).getUserName();
				}
				object2.put("user", userName);
				object2.put("dept", getDeptPath(userId));
				object2.put("date", object.getTimestamp("date"));
				object2.put("desc", UtilString.isEmpty(object.getString("desc"))?"":object.getString("desc"));
				// Task id is present only when the history entry carries one; otherwise "".
				object2.put("taskId", object.containsKey("taskId")?object.getString("taskId"):"");
			}else {
				object2.put("user", "");
				object2.put("dept", "");
				object2.put("date","");
				object2.put("desc", "");
				object2.put("taskId", "");
			}			
			object2.put("id", model.getId());
			object2.put("name", model.getName());
			object2.put("version", model.getVersion());
			StringBuilder sBuilder = new StringBuilder();
			Set<String> idSets=new HashSet<String>();
			sBuilder.append(model.getName());
			idSets.add(model.getId());
			getFilePath(model, sBuilder,idSets);
			object2.put("path", sBuilder.toString());			
			result.add(object2);
		}
		return result;
	}

	/**
	 * Prepends ancestor names to sBuilder, each followed by "&gt;". A 36-character parent id (UUID
	 * length) is a model id: its name is added and the walk continues from it, unless it is
	 * already in idSets or not cached. Any other parent id is a top-level key such as "process";
	 * its i18n text is prepended and the walk ends. Example: X under Y under "process" gives
	 * "<process text>&gt;Y&gt;X".
	 */
	private void getFilePath(PALRepositoryModel model, StringBuilder sBuilder,Set<String> idSets) {
		if (model.getParentId().length() == 36) {
			if (!idSets.contains(model.getParentId())) {//防死循环
				String parentId =model.getParentId();
				PALRepositoryModel parentModel=(PALRepositoryModel) PALRepositoryCache.getCache().get(parentId);
				if (parentModel!=null) {
					sBuilder.insert(0, parentModel.getName() + "&gt;");
					idSets.add(parentModel.getId());
					getFilePath(parentModel, sBuilder,idSets);
				}
			}
		} else {
			sBuilder.insert(0,I18nRes.findValue("com.evvalio.apps.coe.pal", model.getParentId()) + "&gt;");
		}
	}

    /**
     * Builds the process map page with the selectable workspaces and companies.
     *
     * @param uc    current user
     * @param wsId  selected workspace id
     * @param orgId selected company id
     * @param type  display type
     * @return the page html
     */
    public String openProcessMapPage(UserContext uc, String wsId, String orgId, String type) {
        // The v3 home macros serve as the base; ws is then overwritten with workspaces scoped to
        // the process category and without initDisplay flags.
        Map<String, Object> macroLibraries = getHomePage2(uc);
        macroLibraries.put("wsId", wsId);
        JSONObject param = getXPagesBasicParam(uc, null);
        String roleId = param.getString("roleId");

        // workspaces the role may see
        List<Map<String, String>> wsList = getPalAndAwsPermRepositoryVersionIdByUser(uc, roleId, "process");
        JSONArray ws = new JSONArray();
        if (wsList != null && wsList.size() > 0) {
            for (int i = 0; i < wsList.size(); i++) {
                JSONObject object = new JSONObject();
                object.put("id", wsList.get(i).get("wsId"));
                object.put("text", wsList.get(i).get("wsName"));
                ws.add(object);
            }
        }
        macroLibraries.put("ws", ws);

        // open companies
        macroLibraries.put("orgId", orgId);
        // Closed companies are left out of the selector.
        JSONArray org = new JSONArray();
        List<CompanyModel> orgList = SDK.getORGAPI().getCompanys();
        if (orgList != null && orgList.size() > 0) {
            for (int i = 0; i < orgList.size(); i++) {
                if (!orgList.get(i).isClosed()) {
                    JSONObject object = new JSONObject();
                    object.put("id", orgList.get(i).getId());
                    object.put("text", orgList.get(i).getName());
                    org.add(object);
                }
            }
        }
        macroLibraries.put("org", org);

        macroLibraries.put("type", type);

        JSONObject object = getLogoImgPath(uc);
        macroLibraries.put("logoImgPath", object.getString("src"));

        return HtmlPageTemplate.merge("com.evvalio.apps.coe.pal.publisher", "publish.client.sso.processmap.html", macroLibraries);
    }

    /**
     * Builds the workspace view of the process map with its first two levels.
     *
     * @param me   current user
     * @param wsId workspace id
     * @return the page html
     */
    public String openProcessMapWsPage(UserContext me, String wsId) {
        JSONObject param = getXPagesBasicParam(me, null);
        String roleId = param.getString("roleId");

        Map<String, Object> macroLibraries = new HashMap<String, Object>();
        macroLibraries.put("sid", me.getSessionId());
        macroLibraries.put("uid", me.getUID());
        macroLibraries.put("wsId", wsId);

        JSONArray firstLevel = new JSONArray();
        JSONObject secendLevel = new JSONObject();

        // An empty wsId renders the page with both levels empty.
        if (!UtilString.isEmpty(wsId)) {
            List<PALRepositoryModel> list = IteratorUtils.toList(PALRepositoryCache.getByPid(wsId, "process"));
            // Keeps the published model of each version, else its in-use model, so each top-level
            // process appears once.
            list = filterPublisherData(list);
            if (list != null && list.size() > 0) {
                // sort by order index
                Collections.sort(list, new Comparator<PALRepositoryModel>() {
                    @Override
                    public int compare(PALRepositoryModel o1, PALRepositoryModel o2) {
                        return (o1.getOrderIndex() > o2.getOrderIndex() ? 1 : (o1.getOrderIndex() < o2.getOrderIndex() ? -1 : 0));
                    }
                });
                PALRepository dao = new PALRepository();
                // The workspace id is quoted by toSqlLiteral before it is passed to the DAO.
                Set<String> idSet = dao.getRepositoryVersionIdListByPublishRole(roleId, toSqlLiteral(wsId), "process");
                // add the repositories permitted through AWS organisation
                Set<String> relationAwsIdSet = getAwsOrgPermRepositoryByUser(_uc, "process", true);
                if (relationAwsIdSet != null && relationAwsIdSet.size() > 0) {
                    for (String awsId : relationAwsIdSet) {
                        idSet.add(PALRepositoryCache.getCache().get(awsId).getVersionId());
                    }
                }

                for (PALRepositoryModel model : list) {
                    boolean flag = false;
                    // shown if itself or any descendant is published and permitted
                    if (model.isPublish() && idSet.contains(model.getVersionId())) {
                        flag = true;
                    } else {
                        Set<String> ids = new HashSet<String>();
                        List<PALRepositoryModel> subList = new ArrayList<PALRepositoryModel>();
                        PALRepositoryCache.getAllChildrenModelsByPid(wsId, model.getId(), subList, ids);
                        if (subList != null && subList.size() > 0) {
                            for (PALRepositoryModel subModel : subList) {
                                if (subModel.isPublish() && idSet.contains(subModel.getVersionId())) {
                                    flag = true;
                                    break;
                                }
                            }
                        }
                    }

                    if (flag) {
                        JSONObject object = new JSONObject();
                        object.put("id", model.getId());
                        object.put("versionId", model.getVersionId());
                        object.put("name", model.getName());
                        // canOpen depends only on the version being permitted; a node shown only
                        // because of its descendants can still have canOpen false.
                        object.put("canOpen", idSet.contains(model.getVersionId()));
                        object.put("isPublish", model.isPublish());
                        object.put("method", model.getMethodId());
                        firstLevel.add(object);
                    }
                }

                // Second level is keyed by the top-level node's version id, which is also what
                // expendProcessMapWsData returns for a node.
                for (int i = 0; i < firstLevel.size(); i++) {
                    JSONObject firstObject = firstLevel.getJSONObject(i);
                    getPublishAndRoleChildModel(wsId, idSet, firstObject.getString("versionId"), secendLevel);
                }
            }
        }
        macroLibraries.put("firstLevelData", firstLevel);
        macroLibraries.put("secendLevelData", secendLevel);
        return HtmlPageTemplate.merge("com.evvalio.apps.coe.pal.publisher", "publish.client.sso.processmap.ws.html", macroLibraries);
    }

    /**
     * Puts the visible children of the given version id into the result, keyed by that version id.
     *
     * @param wsId      workspace id
     * @param filterSet permitted version ids
     * @param version   parent version id
     * @param result    target json
     */
    private void getPublishAndRoleChildModel(String wsId, Set<String> filterSet, String version, JSONObject result) {
        // Children of the given parent in cache order, sorted by orderIndex below before their
        // versions are collected.
        List<PALRepositoryModel> secendList = PALRepositoryCache.getAllSubModelsByPid(wsId, version);
        // sort by order index
        secendList.sort((o1, o2) -> (o1.getOrderIndex() > o2.getOrderIndex() ? 1 : (o1.getOrderIndex() < o2.getOrderIndex() ? -1 : 0)));
        // Versions with a published child come first, in sorted order; versions that are only in
        // use are appended after them in HashSet order.
        Set<String> useVersionIds = new HashSet<String>();
        List<String> publishVersionIds = new ArrayList<String>();
        JSONArray secendArr = new JSONArray();
        for (PALRepositoryModel model : secendList) {
            if (model.isUse()) {
                useVersionIds.add(model.getVersionId());
            }
            if (model.isPublish()) {
                publishVersionIds.add(model.getVersionId());
            }
        }

        for (String useVersionId : useVersionIds) {
            if (!publishVersionIds.contains(useVersionId)) {
                publishVersionIds.add(useVersionId);
            }
        }

        for (String versionId : publishVersionIds) {
            boolean flag = false;
            PALRepositoryModel model = null;
            List<PALRepositoryModel> models = PALRepositoryCache.getByVersionId(wsId, versionId);
            // prefer the published version, otherwise the one in use
            if (models != null && models.size() > 0) {
                PALRepositoryModel temp = null;
                for (PALRepositoryModel obj : models) {
                    // The first published model of the version wins.
                    if (obj.isPublish()) {
                        temp = obj;
                        break;
                    }
                }
                // Without a published model, the loop has no break, so the last in-use model of
                // the version is taken.
                if (temp == null) {
                    for (PALRepositoryModel obj : models) {
                        if (obj.isUse()) {
                            temp = obj;
                        }
                    }
                }
                model = temp;
            }

            if (model != null) {
                // A child is listed when it is published and permitted or has such a descendant;
                // versions with neither stay out.
                flag = checkCanShow(wsId, filterSet, flag, model);
            }

            if (flag) {
                JSONObject object = new JSONObject();
                object.put("id", model.getId());
                object.put("versionId", model.getVersionId());
                object.put("name", model.getName());
                object.put("canOpen", filterSet.contains(model.getVersionId()));
                // child tells the client whether expanding this node can show anything.
                object.put("child", checkChild(wsId, filterSet, false, model));
                object.put("isPublish", model.isPublish());
                secendArr.add(object);
            }
        }
        // Stored under the parent's version id, even when the array is empty.
        result.put(version, secendArr);
    }

    /**
     * Checks whether the model has a published and permitted descendant.
     *
     * @param wsId      workspace id
     * @param filterSet permitted version ids
     * @param flag      value returned when no such descendant exists
     * @param model     the model to check
     * @return true if such a descendant exists, otherwise flag
     */
    private boolean checkChild(String wsId, Set<String> filterSet, boolean flag, PALRepositoryModel model) {
        // Walks every descendant of the model; ids guards the walk against visiting a model twice.
        Set<String> ids = new HashSet<String>();
        List<PALRepositoryModel> subList = new ArrayList<PALRepositoryModel>();
        PALRepositoryCache.getAllChildrenModelsByPid(wsId, model.getId(), subList, ids);
        if (subList != null && subList.size() > 0) {
            for (PALRepositoryModel subModel : subList) {
                if (subModel.isPublish() && filterSet.contains(subModel.getVersionId())) {
                    flag = true;
                    break;
                }
            }
        }
        return flag;
    }

    /**
     * Checks whether the model is shown: it is published and permitted, or has such a descendant.
     *
     * @param wsId      workspace id
     * @param filterSet permitted version ids
     * @param flag      value returned when neither holds
     * @param model     the model to check
     * @return whether the model is shown
     */
    private boolean checkCanShow(String wsId, Set<String> filterSet, boolean flag, PALRepositoryModel model) {
        // The model's own publish state and permission are checked first; only when they fail are
        // its descendants searched.
        if (model.isPublish() && filterSet.contains(model.getVersionId())) {
            flag = true;
        } else {
            flag = checkChild(wsId, filterSet, flag, model);
        }
        return flag;
    }

    /**
     * Builds the organisation view of the process map with the first two department levels.
     *
     * @param me    current user
     * @param orgId company id
     * @return the page html
     */
    public String openProcessMapOrgPage(UserContext me, String orgId) {
        Map<String, Object> macroLibraries = new HashMap<String, Object>();
        macroLibraries.put("sid", me.getSessionId());
        macroLibraries.put("uid", me.getUID());
        macroLibraries.put("orgId", orgId);

        JSONArray firstLevel = new JSONArray();
        JSONObject secendLevel = new JSONObject();
        if (!UtilString.isEmpty(orgId)) {
            // first level departments of the company
            List<DepartmentModel> list = SDK.getORGAPI().getDepartmentsByCompanyId(1, orgId);
            if (list != null && list.size() > 0) {
                for (DepartmentModel model : list) {
                    if (model.isClosed()) {
                        continue;
                    }
                    JSONObject object = new JSONObject();
                    object.put("id", model.getId());
                    object.put("name", model.getName());
                    // child tells the client whether the node can be expanded.
                    boolean isExistSub = SDK.getORGAPI().isExistSubDepartment(model.getId());
                    object.put("child", isExistSub);
                    firstLevel.add(object);

                    // Second level is built only for departments with sub departments, keyed by
                    // the parent department id; closed sub departments are skipped.
                    if (isExistSub) {
                        List<DepartmentModel> subList = SDK.getORGAPI().getSubDepartments(model.getId());
                        JSONArray subArray = new JSONArray();
                        if (subList != null && subList.size() > 0) {
                            for (DepartmentModel subModel : subList) {
                                if (subModel.isClosed()) {
                                    continue;
                                }
                                JSONObject subObject = new JSONObject();
                                subObject.put("id", subModel.getId());
                                subObject.put("name", subModel.getName());
                                boolean isExistSubOfSub = SDK.getORGAPI().isExistSubDepartment(subModel.getId());
                                subObject.put("child", isExistSubOfSub);
                                subArray.add(subObject);
                            }
                        }
                        secendLevel.put(model.getId(), subArray);
                    }
                }
            }
        }
        macroLibraries.put("firstLevelData", firstLevel);
        macroLibraries.put("secendLevelData", secendLevel);
        return HtmlPageTemplate.merge("com.evvalio.apps.coe.pal.publisher", "publish.client.sso.processmap.org.html", macroLibraries);
    }

    /**
     * Returns the visible children of a process when a workspace node is expanded.
     *
     * @param me   current user
     * @param id   repository id
     * @param wsId workspace id
     * @return the response json
     */
    public String expendProcessMapWsData(UserContext me, String id, String wsId) {
        ResponseObject ro = ResponseObject.newOkResponse();
        // An id not in the cache ends the request with an AWSException carrying a fixed message.
        PALRepositoryModel model = (PALRepositoryModel) PALRepositoryCache.getCache().get(id);
        if (model == null) {
            throw new AWSException("\u8be5\u6d41\u7a0b\u4e0d\u5b58\u5728\uff0c\u8bf7\u5237\u65b0\u91cd\u8bd5");
        }

        JSONObject param = getXPagesBasicParam(me, null);
        String roleId = param.getString("roleId");

        PALRepository dao = new PALRepository();
        // Same permitted-version set as openProcessMapWsPage: the role's versions in this
        // workspace plus org-permitted versions for the user in _uc.
        Set<String> idSet = dao.getRepositoryVersionIdListByPublishRole(roleId, toSqlLiteral(wsId), "process");
        // add the repositories permitted through AWS organisation
        Set<String> relationAwsIdSet = getAwsOrgPermRepositoryByUser(_uc, "process", true);
        if (relationAwsIdSet != null && relationAwsIdSet.size() > 0) {
            for (String awsId : relationAwsIdSet) {
                idSet.add(PALRepositoryCache.getCache().get(awsId).getVersionId());
            }
        }

        JSONObject nextLevel = new JSONObject();
        // Reuses the second-level builder and returns only the array stored under the model's
        // version id.
        getPublishAndRoleChildModel(wsId, idSet, model.getVersionId(), nextLevel);
        ro.put("data", nextLevel.get(model.getVersionId()));
        return ro.toString();
    }

    /**
     * Checks whether a process can be opened: status is ok, typeError, notPublish or noPerm.
     *
     * @param me   current user
     * @param id   repository id
     * @param wsId workspace id, taken from the model when empty
     * @return the response json
     */
    public String openProcessMapWsDataCheck(UserContext me, String id, String wsId) {
        ResponseObject ro = ResponseObject.newOkResponse();
        PALRepositoryModel model = (PALRepositoryModel) PALRepositoryCache.getCache().get(id);
        if (model == null) {
            throw new AWSException("\u8be5\u6d41\u7a0b\u4e0d\u5b58\u5728\uff0c\u8bf7\u5237\u65b0\u91cd\u8bd5");
        }

        // A missing workspace id is taken from the model itself.
        if (UtilString.isEmpty(wsId)) {
            wsId = model.getWsId();
        }

        String status = "ok";
        // A "default" method gives typeError, but an unpublished model is reported as notPublish
        // even when it is also of method "default".
        if ("default".equals(model.getMethodId())) {
            status = "typeError";
        }
        if (!model.isPublish()) {
            status = "notPublish";
        }

        // Permissions are queried only when the model type and publish state are acceptable.
        if (!("ok".equals(status))) {
            ro.put("status", status);
            return ro.toString();
        }

        JSONObject param = getXPagesBasicParam(me, null);
        String roleId = param.getString("roleId");

        PALRepository dao = new PALRepository();
        Set<String> idSet = dao.getRepositoryVersionIdListByPublishRole(roleId, toSqlLiteral(wsId), "process");
        // add the repositories permitted through AWS organisation
        Set<String> relationAwsIdSet = getAwsOrgPermRepositoryByUser(_uc, "process", true);
        if (relationAwsIdSet != null && relationAwsIdSet.size() > 0) {
            for (String awsId : relationAwsIdSet) {
                idSet.add(PALRepositoryCache.getCache().get(awsId).getVersionId());
            }
        }
        // Reported as noPerm unless the model's version is in the role's or org-permitted set.
        if (!idSet.contains(model.getVersionId())) {
            status = "noPerm";
        }
        ro.put("status", status);
        return ro.toString();
    }

    /**
     * Returns the open sub departments when an organisation node is expanded.
     *
     * @param me    current user
     * @param id    department id
     * @param orgId company id
     * @return the response json
     */
    public String expendProcessMapOrgData(UserContext me, String id, String orgId) {
        ResponseObject ro = ResponseObject.newOkResponse();
        // An unknown department ends the request with an AWSException carrying a fixed message.
        DepartmentModel model = SDK.getORGAPI().getDepartmentById(id);
        if (model == null) {
            throw new AWSException("\u8be5\u90e8\u95e8\u4e0d\u5b58\u5728\uff0c\u8bf7\u5237\u65b0\u91cd\u8bd5");
        }

        JSONArray data = new JSONArray();
        // Only direct sub departments are returned; closed ones are skipped and each row says
        // whether it can be expanded.
        List<DepartmentModel> list = SDK.getORGAPI().getSubDepartments(id);
        if (list != null && list.size() > 0) {

            for (DepartmentModel subModel : list) {
                if (subModel.isClosed()) {
                    continue;
                }
                JSONObject object = new JSONObject();
                object.put("id", subModel.getId());
                object.put("name", subModel.getName());
                boolean isExistSub = SDK.getORGAPI().isExistSubDepartment(subModel.getId());
                object.put("child", isExistSub);
                data.add(object);
            }

        }
        ro.put("data", data);

        return ro.toString();
    }

    /**
     * Builds the dialog listing the processes of a department.
     *
     * @param me     current user
     * @param deptId department id
     * @return the page html
     */
    public String openProcessMapOrgDeptDialog(UserContext me, String deptId) {
        Map<String, Object> macroLibraries = new HashMap<String, Object>();
        macroLibraries.put("sid", me.getSessionId());
        macroLibraries.put("uid", me.getUID());
        macroLibraries.put("deptId", deptId);

        // An unknown department renders the dialog with an empty name and no rows.
        DepartmentModel model = SDK.getORGAPI().getDepartmentById(deptId);
        JSONArray data = new JSONArray();
        String deptName = "";
        if (model != null) {
            deptName = model.getName();

            JSONObject param = getXPagesBasicParam(me, null);
            String roleId = param.getString("roleId");

            PALRepository dao = new PALRepository();
            // Published processes for the role, passed to the DAO with method argument "default".
            List<PALRepositoryModel> list = dao.getRepositoryListByPublishRole(roleId, null, "process", null, "default");

            // Models linked to the department through designer relations, published only.
            Set<String> relationDeptIds = getAwsOrgPermRepositoryByDept(_uc, "process", deptId, true);
            if (!isEmpty(list)) {
                for (PALRepositoryModel pModel : list) {
                    // keep only processes owned by or related to the department
                    if (!deptId.equals(pModel.getDutyDept()) && !relationDeptIds.contains(pModel.getId())) {
                        continue;
                    }

                    JSONObject object = new JSONObject();
                    object.put("id", pModel.getId());
                    object.put("name", pModel.getName());
                    object.put("method", pModel.getMethodId());
                    data.add(object);
                }
            }
        }
        macroLibraries.put("deptName", deptName);
        macroLibraries.put("data", data);
        return HtmlPageTemplate.merge("com.evvalio.apps.coe.pal.publisher", "publish.client.sso.processmap.org.dialog.html", macroLibraries);
    }

    // quoted sql string literal of the value
    private static String toSqlLiteral(String value) {
        return "'" + String.valueOf(value).replace("\\", "\\\\").replace("'", "''") + "'";
    }

    // first uploaded portal logo, or the default one
    private JSONObject getLogoImgPath(UserContext uc) {
        JSONObject logo = new JSONObject();
        DCContext logoDcContext = null;
        DCPluginProfile dcProfile = DCProfileManager.getDCProfile("com.evvalio.apps.coe.pal", "portalTheme");
        if (dcProfile != null) {
            logoDcContext = new DCContext(uc, dcProfile, "portal", "logo");
        }

        boolean hasLogo = false;
        if (logoDcContext != null) {
            File file = new File(logoDcContext.getPath());
            if (file.exists()) {
                // File.listFiles gives no ordering guarantee, so "first" is whatever file the
                // platform lists first.
                File[] files = file.listFiles();

                if (files != null && files.length > 0) {
                    for (File logoFile : files) {
                        // The URL is a download link through the PAL app's file context for that
                        // file name.
                        String src = new DCContext(uc, dcProfile, "com.evvalio.apps.coe.pal", "portal", "logo", logoFile.getName()).getDownloadURL();
                        logo.put("src", src);
                        logo.put("name", logoFile.getName());
                        hasLogo = true;
                        break;
                    }
                }
            }
        }

        // Fallback used when no uploaded logo was found.
        if (!hasLogo) {
            logo.put("src", "../apps/com.evvalio.apps.coe.pal/img/logo/portal_logo.png");
            logo.put("name", "portal_logo.png");
        }
        return logo;
    }

    /**
     * Builds the banner page from the uploaded banner pictures, or the default one.
     *
     * @param uc current user
     * @return the page html
     */
    public String queryBannerData(UserContext uc) {
        // Banner panel: every entry of the theme's banner directory becomes a picture; the
        // directory context is opened for the user in _uc, while the page gets the session of uc.
        Map<String, Object> result = new HashMap<String, Object>();
        result.put("sid", uc.getSessionId());
        result.put("uid", uc.getUID());

        DCPluginProfile dcProfile = DCProfileManager.getDCProfile("com.evvalio.apps.coe.pal", "portalTheme");
        DCContext bannerDcContext = null;
        if (dcProfile != null) {
            bannerDcContext = new DCContext(_uc, dcProfile, "portal", "banner");
        }
        JSONArray pictures = new JSONArray();
        if (bannerDcContext != null) {
            File file = new File(bannerDcContext.getPath());
            if (file.exists()) {
                File[] files = file.listFiles();
                if (files != null) {
                    // sorting the list view also sorts the backing array
                    List<File> fileList = Arrays.asList(files);
                    // Directories sort before files, then entries sort by name.
                    Collections.sort(fileList, new Comparator<File>() {
                        @Override
                        public int compare(File o1, File o2) {
                            if (o1.isDirectory() && o2.isFile())
                                return -1;
                            if (o1.isFile() && o2.isDirectory())
                                return 1;
                            return o1.getName().compareTo(o2.getName());
                        }
                    });

                    for (int i = 0; i < fileList.size(); i++) {
                        File bannerFile = files[i];
                        String src = new DCContext(_uc, dcProfile, "com.evvalio.apps.coe.pal", "portal", "banner", bannerFile.getName()).getDownloadURL();
                        JSONObject object = new JSONObject();
                        object.put("src", src);
                        object.put("name", bannerFile.getName());
                        pictures.add(object);
                    }
                }
            }
        }
        // The bundled banner is used when nothing was uploaded, so the panel has at least one
        // picture.
        if (pictures.isEmpty()) {
            JSONObject object = new JSONObject();
            object.put("src", "../apps/com.evvalio.apps.coe.pal/img/portal_banner.jpg");
            object.put("name", "portal_banner");
            pictures.add(object);
        }
        result.put("bannerImgs", pictures);
        return HtmlPageTemplate.merge("com.evvalio.apps.coe.pal.publisher", "publish.client.xpages.banner.html", result);
    }

	/**
	 * Like assembleData, but with the key names used by the JSON list endpoints: departmentPath,
	 * formatted publishDate, publishDesc, a display version, and the method id and method
	 * category.
	 */
	private JSONArray assembleData2(List<PALRepositoryModel> list) {
		PublishListHistory pHistory = new PublishListHistory();
		JSONArray result = new JSONArray();
		for (int i = 0; i < list.size(); i++) {
			PALRepositoryModel model = list.get(i);
			JSONObject object = pHistory.getLastPublishByModelId(model.getId());
			JSONObject object2 = new JSONObject();
			if (object != null) {
				String userId = object.getString("userId");
				String userName = "";
				if (com.evvalio.bpms.org.cache.UserCache.getModel(userId) != null) {
					userName = com.evvalio.bpms.org.cache.UserCache
							.getModel(userId).getUserName();
				}
				object2.put("user", userName);
				object2.put("departmentPath", getDeptPath(userId));
				// The history timestamp is formatted by UtilDate.datetimeFormat before it is sent.
				object2.put("publishDate",
						UtilDate.datetimeFormat((Timestamp) object.getTimestamp("date")));
				object2.put("publishDesc", object.getString("desc"));
			} else {
				object2.put("user", "");
				object2.put("departmentPath", "");
				object2.put("publishDate", "");
				object2.put("publishDesc", "");
			}
			object2.put("id", model.getId());
			object2.put("name", model.getName());
			object2.put("version", VersionUtil.getVersionStrV(model.getVersion()));

			// 流程分类ID 方法id
			object2.put("method", model.getMethodId());
			object2.put("category", model.getMethodCategory());

			StringBuilder sBuilder = new StringBuilder();
			Set<String> idSets = new HashSet<String>();

			sBuilder.append(model.getName());
			idSets.add(model.getId());
			getFilePath(model, sBuilder, idSets);
			object2.put("path", sBuilder.toString());
			result.add(object2);
		}
		return result;
	}

	/**
	 * Publish-list JSON for one workspace and category. A null or "publish" type calls the DAO
	 * with the flag pair (true, false), any other type with (false, true); no org-permitted models
	 * are added in this variant.
	 */
	public String queryPublishRepositoryDataJson(UserContext uc, String wsId,
			String category, String type) {
		JSONObject param = getXPagesBasicParam(uc, null);
		String roleId = param.getString("roleId");
		// The workspace id becomes a quoted literal for the DAO.
		String wsIdsql = toSqlLiteral(wsId);
		ResponseObject ro = ResponseObject.newOkResponse();
		PALRepository dao = new PALRepository();
		List<PALRepositoryModel> list = null;
		if (type == null || "publish".equals(type)) {
			list = dao.getRepositoryListByPublishRole(wsIdsql, roleId, null,
					category, true, false);
		} else {
			list = dao.getRepositoryListByPublishRole(wsIdsql, roleId, null,
					category, false, true);
		}
		if (list == null) {
			list = new ArrayList<PALRepositoryModel>();
		}
		JSONArray result = assembleData2(list);
		ro.setData(result);
		return ro.toString();
	}

	/**
	 * Publish-list JSON for one workspace and category, merging the role's models with
	 * org-permitted models of that workspace; re-sorted with MyComparator only when org models
	 * were added.
	 */
	public String queryPublishRepositoryDataJson(UserContext uc, String wsId,
			String category) {
		JSONObject param = getXPagesBasicParam(uc, null);
		String roleId = param.getString("roleId");
		String wsIdsql = toSqlLiteral(wsId);
		ResponseObject ro = ResponseObject.newOkResponse();
		PALRepository dao = new PALRepository();
		List<PALRepositoryModel> list = dao.getRepositoryListByPublishRole(
				wsIdsql, roleId, null, category);
		if (list == null) {
			list = new ArrayList<PALRepositoryModel>();
		}
		Set<String> idSet = new HashSet<String>();
		for (PALRepositoryModel model : list) {
			idSet.add(model.getId());
		}
		// 通过权限分配的axe应用来判断某个发布流程实例是否可见
		boolean flag = false;
		Set<String> awsProcessIds = getAwsOrgPermRepositoryByUser(_uc,
				category, true);

		if (awsProcessIds != null && awsProcessIds.size() > 0) {
			for (String processId : awsProcessIds) {

				PALRepositoryModel model = (PALRepositoryModel) PALRepositoryCache
						.getCache().get(processId);

				// The workspace test is a substring search in the quoted literal of the requested
				// workspace.
				if (model != null && wsIdsql.indexOf(model.getWsId()) > -1
						&& !idSet.contains(model.getId())) {
					list.add(model);
					idSet.add(model.getId());
					flag = true;
				}
			}
		}
		if (flag) {
			Collections.sort(list, new MyComparator());
		}
		JSONArray result = assembleData2(list);

		ro.setData(result);
		return ro.toString();
	}

	/**
	 * 可发布工作区
	 * 
	 * @param uc
	 * @return
	 */
	public String queryPermWorkspaceDataJson(UserContext uc) {
		// Workspaces the user may browse, as {wsId, wsName} rows;
		// getPalAndAwsPermRepositoryVersionIdByUser never returns null.
		ResponseObject ro = ResponseObject.newOkResponse();

		JSONObject param = getXPagesBasicParam(uc, null);
		String roleId = param.getString("roleId");
		List<Map<String, String>> wsList = getPalAndAwsPermRepositoryVersionIdByUser(
				uc, roleId, null);

		JSONArray ws = new JSONArray();
		if (wsList != null && wsList.size() > 0) {
			for (int i = 0; i < wsList.size(); i++) {
				JSONObject object = new JSONObject();
				object.put("wsId", wsList.get(i).get("wsId"));
				object.put("wsName", wsList.get(i).get("wsName"));
				ws.add(object);
			}
		}
		ro.setData(ws);
		return ro.toString();
	}

	/**
	 * Newest create date first when both dates exist and differ; otherwise lower level first, then
	 * lower orderIndex.
	 */
	private class CreateDateComparator implements Comparator<PALRepositoryModel> {

		@Override
		public int compare(PALRepositoryModel o1, PALRepositoryModel o2) {
			// 1.判断添加时间是否相同
			Timestamp p1 = o1.getCreateDate();
			Timestamp p2 = o2.getCreateDate();
			if (p1 != null && p2 != null && !p1.equals(p2)) { return p2
					.compareTo(p1); }
			// 2.判断等级是否一样
			int level1 = o1.getLevel();
			int level2 = o2.getLevel();
			if (level1 != level2) { return level1 - level2; }
			// 3.判断设定的排列顺序是否一样
			int order1 = o1.getOrderIndex();
			int order2 = o2.getOrderIndex();
			return order1 - order2;
		}

	};

	/**
	 * 发布动态的历史部分
	 * 
	 * @param uc
	 * @param wsId
	 * @param type
	 * @return
	 */
	public String queryDynamicHistoryDataJson(UserContext uc, String wsId,
			String type) {

		JSONObject param = getXPagesBasicParam(uc, null);
		String roleId = param.getString("roleId");

		String wsIdsql = toSqlLiteral(wsId);

		ResponseObject ro = ResponseObject.newOkResponse();

		if (type == null || "publish".equals(type)) {

			// 获取当前工作区下曾发布过的流程
			PublishListHistory dao = new PublishListHistory();
			// History rows of the role for this workspace, with no text filter.
			List<JSONObject> modelList = dao.getPublishListHistoryByRole(
					roleId, null, wsIdsql, null);
			// 获得有权限查看的模型
			PALRepository repository = new PALRepository();
			// History rows are matched by model id, so all cached models of each permitted version
			// are collected.
			Set<String> palVersionIds = repository
					.getPalVersionIdByroleId(roleId);
			Set<String> palProcessIds = new HashSet<>();
			for (String versionId : palVersionIds) {
				List<PALRepositoryModel> list = PALRepositoryCache
						.getByVersionId(versionId);
				if (!isEmpty(list)) {
					for (PALRepositoryModel model : list) {
						palProcessIds.add(model.getId());
					}
				}
			}

			// 过滤
			List<JSONObject> list = new ArrayList<>();
			for (JSONObject object : modelList) {
				String repositoryId = object.getString("repositoryId");
				if (palProcessIds.contains(repositoryId)) {
					list.add(object);
				}
			}

			JSONArray result = new JSONArray();
			for (JSONObject object : list) {
				JSONObject object2 = new JSONObject();
				String repositoryId = object.getString("repositoryId");
				PALRepositoryModel palModel = (PALRepositoryModel) PALRepositoryCache
						.getCache().get(repositoryId);

				object2.put("id", palModel.getId());
				object2.put("version",
						VersionUtil.getVersionStrV(palModel.getVersion()));

				String userName = "";
				if (com.evvalio.bpms.org.cache.UserCache.getModel(object
						.getString("userId")) != null) {
					userName = com.evvalio.bpms.org.cache.UserCache
							.getModel(object.getString("userId")).getUserName();
				}

				String actionType = object.getString("actionType");
				String intro = "";
				// "N" and "C" have labels; any other action code is shown with the stopped label.
				switch (actionType) {
				case "N":
					intro = "新发布";

					break;
				case "C":
					intro = "变更";
					break;
				default:
					intro = "停用";
					break;
				}
				object2.put("name", palModel.getName() + "[" + intro + "]");

				object2.put("user", userName);
				object2.put("publishDate",
						UtilDate.datetimeFormat((Timestamp) object
								.getTimestamp("publishDate")));
				object2.put("publishDesc", object.getString("publishDesc"));

				object2.put("isPublish",
						palModel.isPublish() == true ? "1" : "0");

				// 流程分类ID 方法id
				object2.put("method", palModel.getMethodId());
				object2.put("category", palModel.getMethodCategory());

				String categoryName = "";
				// 获取所属分类
				if (palModel.getLevel() > 2) {
					PALRepositoryModel model = palModel;
					while (true) {
						String pid = model.getParentId();
						PALRepositoryModel parentModel = (PALRepositoryModel) PALRepositoryCache
								.getCache().get(pid);
						if (parentModel == null) {
							break;
						} else {
							if (parentModel.getLevel() <= 2) {
								categoryName = parentModel.getName();
								break;
							} else {
								model = parentModel;
							}
						}
					}
				} else {
					categoryName = palModel.getName();
				}

				object2.put("categoryName", categoryName);

				result.add(object2);
			}
			ro.setData(result);
			return ro.toString();
		}

		// 下面是查看历史部分
		JSONArray result = new JSONArray();
		List<PALRepositoryModel> list = new ArrayList<>();

		PALRepository repository = new PALRepository();
		Set<String> palVersionIds = repository.getPalVersionIdByroleId(roleId);

		// Every cached model of the workspace is checked against the role's permitted versions.
		Iterator<PALRepositoryModel> iterator = PALRepositoryCache
				.getByWsId(wsId);

		while (iterator.hasNext()) {
			PALRepositoryModel model = iterator.next();

			if (palVersionIds.contains(model.getVersionId())) {
				list.add(model);
			}
		}

		// Newest created first; ties fall back to level and orderIndex.
		Collections.sort(list, new CreateDateComparator());

		for (PALRepositoryModel palModel : list) {
			JSONObject object2 = new JSONObject();

			// 创建人
			String userName = "";
			// The creator, not a publisher, is shown in this mode; an unknown or empty user id
			// gives an empty name.
			String userId = palModel.getCreateUser();
			if (!UtilString.isEmpty(userId)
					&& com.evvalio.bpms.org.cache.UserCache
							.getModel(userId) != null) {
				userName = com.evvalio.bpms.org.cache.UserCache
						.getModel(userId).getUserName();
			}

			object2.put("id", palModel.getId());
			object2.put("version",
					VersionUtil.getVersionStrV(palModel.getVersion()));
			object2.put("user", userName);
			object2.put("name", palModel.getName());
			object2.put("createDate",
					UtilDate.datetimeFormat(palModel.getCreateDate()));
			object2.put("isPublish", palModel.isPublish() == true ? "1" : "0");

			// 流程分类ID 方法id
			object2.put("method", palModel.getMethodId());
			object2.put("category", palModel.getMethodCategory());

			String categoryName = "";
			// 获取所属分类
			if (palModel.getLevel() > 2) {
				PALRepositoryModel model = palModel;
				while (true) {
					String pid = model.getParentId();
					PALRepositoryModel parentModel = (PALRepositoryModel) PALRepositoryCache
							.getCache().get(pid);
					if (parentModel == null) {
						break;
					} else {
						if (parentModel.getLevel() <= 2) {
							categoryName = parentModel.getName();
							break;
						} else {
							model = parentModel;
						}
					}
				}
			} else {
				categoryName = palModel.getName();
			}

			object2.put("categoryName", categoryName);

			result.add(object2);
		}

		ro.setData(result);
		return ro.toString();
	}

	/**
	 * Same two modes as queryDynamicHistoryDataJson, but each row also carries a department path
	 * and the display path from getFilePath, and no categoryName.
	 */
	public String queryDynamicHistoryMoreDataJson(UserContext uc, String wsId,
			String type) {
		JSONObject param = getXPagesBasicParam(uc, null);
		String roleId = param.getString("roleId");

		String wsIdsql = toSqlLiteral(wsId);

		ResponseObject ro = ResponseObject.newOkResponse();

		if (type == null || "publish".equals(type)) {

			// 获取当前工作区下曾发布过的流程
			PublishListHistory dao = new PublishListHistory();
			List<JSONObject> modelList = dao.getPublishListHistoryByRole(
					roleId, null, wsIdsql, null);
			// 获得有权限查看的模型
			PALRepository repository = new PALRepository();
			Set<String> palVersionIds = repository
					.getPalVersionIdByroleId(roleId);
			Set<String> palProcessIds = new HashSet<>();
			for (String versionId : palVersionIds) {
				List<PALRepositoryModel> list = PALRepositoryCache
						.getByVersionId(versionId);

				if (!isEmpty(list)) {
					for (PALRepositoryModel model : list) {
						palProcessIds.add(model.getId());
					}
				}
			}

			// 过滤
			List<JSONObject> list = new ArrayList<>();
			for (JSONObject object : modelList) {
				String repositoryId = object.getString("repositoryId");
				if (palProcessIds.contains(repositoryId)) {
					list.add(object);
				}
			}

			JSONArray result = new JSONArray();
			for (JSONObject object : list) {
				JSONObject object2 = new JSONObject();
				String repositoryId = object.getString("repositoryId");
				PALRepositoryModel palModel = (PALRepositoryModel) PALRepositoryCache
						.getCache().get(repositoryId);

				object2.put("id", palModel.getId());
				object2.put("version",
						VersionUtil.getVersionStrV(palModel.getVersion()));

				String userName = "";
				if (com.evvalio.bpms.org.cache.UserCache.getModel(object
						.getString("userId")) != null) {
					userName = com.evvalio.bpms.org.cache.UserCache
							.getModel(object.getString("userId")).getUserName();
				}

				String actionType = object.getString("actionType");
				String intro = "";
				switch (actionType) {
				case "N":
					intro = "新发布";
					break;
				case "C":
					intro = "变更";
					break;
				default:
					intro = "停用";
					break;
				}

				object2.put("name", palModel.getName() + "[" + intro + "]");

				object2.put("user", userName);
				// Department path of the user who made the history entry.
				object2.put("departmentPath",
						getDeptPath(object.getString("userId")));
				object2.put("publishDate",
						UtilDate.datetimeFormat((Timestamp) object
								.getTimestamp("publishDate")));
				object2.put("publishDesc", object.getString("publishDesc"));
				object2.put("isPublish",
						palModel.isPublish() == true ? "1" : "0");

				// 流程分类ID 方法id
				object2.put("method", palModel.getMethodId());
				object2.put("category", palModel.getMethodCategory());

				StringBuilder sBuilder = new StringBuilder();
				Set<String> idSets = new HashSet<String>();
				sBuilder.append(palModel.getName());
				idSets.add(palModel.getId());
				getFilePath(palModel, sBuilder, idSets);
				object2.put("path", sBuilder.toString());

				result.add(object2);
			}
			ro.setData(result);
			return ro.toString();
		}

		// 下面是查看历史部分
		JSONArray result = new JSONArray();
		List<PALRepositoryModel> list = new ArrayList<>();

		PALRepository repository = new PALRepository();
		Set<String> palVersionIds = repository.getPalVersionIdByroleId(roleId);

		Iterator<PALRepositoryModel> iterator = PALRepositoryCache
				.getByWsId(wsId);

		while (iterator.hasNext()) {
			PALRepositoryModel model = iterator.next();

			if (palVersionIds.contains(model.getVersionId())) {
				list.add(model);
			}
		}

		Collections.sort(list, new CreateDateComparator());

		for (PALRepositoryModel palModel : list) {
			JSONObject object2 = new JSONObject();
			object2.put("id", palModel.getId());
			object2.put("version",
					VersionUtil.getVersionStrV(palModel.getVersion()));

			// 创建人
			String userName = "";
			String userId = palModel.getCreateUser();
			if (!UtilString.isEmpty(userId)
					&& com.evvalio.bpms.org.cache.UserCache
							.getModel(userId) != null) {
				userName = com.evvalio.bpms.org.cache.UserCache
						.getModel(userId).getUserName();
			}

			object2.put("name", palModel.getName());
			object2.put("user", userName);
			// Department path of the model's creator.
			object2.put("departmentPath", getDeptPath(palModel.getCreateUser()));
			object2.put("createDate",
					UtilDate.datetimeFormat(palModel.getCreateDate()));
			object2.put("isPublish", palModel.isPublish() == true ? "1" : "0");

			// 流程分类ID 方法id
			object2.put("method", palModel.getMethodId());
			object2.put("category", palModel.getMethodCategory());

			StringBuilder sBuilder = new StringBuilder();
			Set<String> idSets = new HashSet<String>();
			sBuilder.append(palModel.getName());
			idSets.add(palModel.getId());
			getFilePath(palModel, sBuilder, idSets);
			object2.put("path", sBuilder.toString());

			result.add(object2);

		}

		ro.setData(result);
		return ro.toString();
	}

	/**
	 * 取得需要发布的信息
	 * 
	 * @param me
	 * @param type
	 * @param wsId
	 * @return
	 */
	public String queryPublishRepositoryDataJsonByType(UserContext me,
			String type, String wsId) {

		// Dispatches on type: "publish" returns the merged publish list, "stop" returns stopped
		// processes, and any other value returns the published list filtered to viewed versions
		// and ordered by view count.
		switch (type) {
		case "publish":
			return queryPublishRepositoryDataJson(me, wsId, "process");

		case "stop": {
			JSONObject param = getXPagesBasicParam(me, null);
			String roleId = param.getString("roleId");
			// 查询当前工作区下历史发布的停用流程,该流程一定曾发布过
			PublishListHistory history = new PublishListHistory();
			// Models of the workspace that have a history entry with action "S".
			Set<String> publishHistorySet = history.getPublishDataByActiontype(
					"S", wsId);

			PALRepository repository = new PALRepository();
			Set<String> palVersionIds = repository
					.getPalVersionIdByroleId(roleId);
			Set<String> palProcessIds = new HashSet<>();

			for (String versionId : palVersionIds) {
				List<PALRepositoryModel> list = PALRepositoryCache
						.getByVersionId(versionId);

				if (!isEmpty(list)) {
					for (PALRepositoryModel model : list) {
						palProcessIds.add(model.getId());
					}
				}
			}

			// Org-permitted models of any category with isPublish false, so unpublished models are
			// included.
			Set<String> awsProcessIds = getAwsOrgPermRepositoryByUser(_uc,
					null, false);

			// 合并这两个有权限查看到的流程实例
			palProcessIds.addAll(awsProcessIds);

			List<PALRepositoryModel> list = new ArrayList<>();

			Iterator<PALRepositoryModel> iterator = PALRepositoryCache
					.getByWsId(wsId);

			while (iterator.hasNext()) {
				PALRepositoryModel model = iterator.next();

				// Listed when the model is a process that is now unpublished, has a stop record in
				// this workspace, and is permitted through the role or org relations.
				if (!model.isPublish() && "process".equals(model.getMethodCategory())
						&& publishHistorySet.contains(model.getId())
						&& palProcessIds.contains(model.getId())) {
					list.add(model);
				}
			}
			Collections.sort(list, new MyComparator());

			JSONArray data = assembleData2(list);
			ResponseObject r2 = ResponseObject.newOkResponse();
			r2.setData(data);
			return r2.toString();
		}

		default: {
			// Frequency mode: an empty frequency table answers with an empty list before anything
			// else is queried.
			List<JSONObject> tempList = new ArrayList<>();
			PublishFrequencyDao frequencyDao = new PublishFrequencyDao();
			List<PublishFrequencyModel> frequencyModels = frequencyDao
					.getDataOrderByCount(wsId);
			if (frequencyModels == null || frequencyModels.size() == 0) {
				ResponseObject r = ResponseObject.newOkResponse();
				r.setData(tempList);
				return r.toString();
			}

			// View counts keyed by version id; if a version appears twice, the later count
			// overwrites the earlier.
			Map<String, Integer> map = new HashMap<String, Integer>();
			for (PublishFrequencyModel model : frequencyModels) {
				map.put(model.getPlversionId(), model.getCount());
			}

			// The published list is fetched through its JSON endpoint and parsed back so its rows
			// can be extended with viewCount.
			String result = queryPublishRepositoryDataJson(me, wsId, "process");
			JSONObject ro = JSONObject.parseObject(result);
			JSONArray array = ro.getJSONArray("data");
			for (int i = 0; i < array.size(); i++) {
				JSONObject object = array.getJSONObject(i);
				String id = object.getString("id");
				PALRepositoryModel model = (PALRepositoryModel) PALRepositoryCache
						.getCache().get(id);

				if (model == null) {
					continue;
				}

				String versionId = model.getVersionId();

				// Rows whose version has no count are dropped.
				if (map.containsKey(versionId)) {
					object.put("viewCount", map.get(versionId));
					tempList.add(object);
				}
			}

			Collections.sort(tempList, new CountComparator());

			ResponseObject r = ResponseObject.newOkResponse();
			r.setData(tempList);
			return r.toString();
		}
		}
	}

	/**
	 * Orders rows by viewCount, highest first: counts 3 and 7 put the 7 row first.
	 */
	private class CountComparator implements Comparator<JSONObject> {

		@Override
		public int compare(JSONObject o1, JSONObject o2) {
			Integer count1 = o1.getInteger("viewCount");
			Integer count2 = o2.getInteger("viewCount");

			return count2 - count1;
		}

	};

	/** 根据政务服务Id查询有权限流程的责任部门——按<公司，部门>排序 */
	public String queryAwsDepartmentDataJson(UserContext me, String wsId) {

		String category = "process";

		/** 取权限：PAL 已发布的点 + 政务服务编排权限 */
		// 取角色Id
		JSONObject param = this.getXPagesBasicParam(me, null);
		String roleId = param.getString("roleId");
		/** 1. 取PAL权限 */
		// 获取palVersionId-List
		PALRepository repository = new PALRepository();
		// Role-permitted versions expanded to their published process models; model ids are used
		// because the org set below holds model ids.
		Set<String> palVersionIds = repository.getPalVersionIdByroleId(roleId);
		Set<String> palProcessIds = new HashSet<>();
		for (String versionId : palVersionIds) {
			List<PALRepositoryModel> list = PALRepositoryCache.getByVersionId(versionId);
			if (!this.isEmpty(list)) {
				for (PALRepositoryModel model : list) {
					if (model.isPublish() && model.getMethodCategory().equals(category)) {
						palProcessIds.add(model.getId());
					}
				}
			}
		}
		/** 2. 取政务服务编排下的权限 */
		// 取政务服务编排下的流程
		Set<String> awsProcessIds = this.getAwsOrgPermRepositoryByUser(_uc, category, true);
		palProcessIds.addAll(awsProcessIds);

		// 根据wsId取出全部流程对象，并归类出对应的责任部门
		Set<String> deptIds = new HashSet<>(); // 部门权限并集
		for (String id : palProcessIds) {
			PALRepositoryModel model = PALRepositoryCache.getCache().get(id);
			// Only models of the requested workspace contribute, and models without a duty
			// department add nothing.
			if (model != null && model.getWsId().equals(wsId)) {
				String deptId = model.getDutyDept();
				if (!UtilString.isEmpty(deptId)) {
					deptIds.add(deptId);
				}
			}
		}
		// 组装JSON对象
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (String deptId : deptIds) {
			JSONObject object = new JSONObject();
			DepartmentModel dModel = SDK.getORGAPI().getDepartmentById(deptId);
			// A department is listed only when both it and its company still resolve.
			if (dModel != null) {
				CompanyModel cModel = SDK.getORGAPI().getCompanyById(dModel.getCompanyId());
				if (cModel != null) {
					object.put("id", dModel.getId());
					object.put("departmentId", dModel.getId());
					object.put("departmentName", dModel.getName());
					object.put("departmentLayer", dModel.getLayer());
					object.put("departmentOrderIndex", dModel.getOrderIndex());
					object.put("departmentClosed", dModel.isClosed());
					object.put("companyId", dModel.getCompanyId());
					object.put("companyName", cModel.getName());
					object.put("companyOrderIndex", cModel.getOrderIndex());
					object.put("companyClosed", cModel.isClosed());
					list.add(object);
				}
			}
		}
		// 排序：公司排序，部门层级，部门排序
		Collections.sort(list, new DepartmentComparator());
		ResponseObject ro = ResponseObject.newOkResponse();
		ro.setData(list);
		return ro.toString();
	}

	/**
	 * Compares company order first, then department layer, then department order, all ascending;
	 * layer ranks higher-level departments first.
	 */
	private class DepartmentComparator implements Comparator<JSONObject> {

		@Override
		public int compare(JSONObject o1, JSONObject o2) {
			// 公司排序序号
			int cOrder1 = o1.getIntValue("companyOrderIndex");
			int cOrder2 = o2.getIntValue("companyOrderIndex");
			if (cOrder1 != cOrder2) {
				return cOrder1 - cOrder2;
			}
			// 部门层级：上级部门排前
			int dLayer1 = o1.getIntValue("departmentLayer");
			int dLayer2 = o2.getIntValue("departmentLayer");
			if (dLayer1 != dLayer2) {
				return dLayer1 - dLayer2;
			}
			// 部门排序序号
			int dOrder1 = o1.getIntValue("departmentOrderIndex");
			int dOrder2 = o2.getIntValue("departmentOrderIndex");
			return dOrder1 - dOrder2;
		}
	}

	/**
	 * For one workspace and department, returns the permitted processes whose duty department is
	 * that department, each with attachments and a thumbnail, plus the sub departments below it
	 * that own permitted processes.
	 */
	public String queryPublishedProcessAndSubDepartment(UserContext me, String wsId, String departmentId) {
		JSONObject result = new JSONObject();// {process:[],department:[]}
		String category = "process";

		/** 取权限：PAL 已发布的点 + 政务服务编排权限 */
		// 取角色Id
		JSONObject param = this.getXPagesBasicParam(me, null);
		String roleId = param.getString("roleId");
		/** 1. 取PAL权限 */
		// 获取palVersionId-List
		PALRepository repository = new PALRepository();
		Set<String> palVersionIds = repository.getPalVersionIdByroleId(roleId);
		Set<String> palProcessIds = new HashSet<>();
		for (String versionId : palVersionIds) {
			List<PALRepositoryModel> list = PALRepositoryCache.getByVersionId(versionId);
			if (!this.isEmpty(list)) {
				for (PALRepositoryModel model : list) {
					if (model.isPublish() && model.getMethodCategory().equals(category)) {
						palProcessIds.add(model.getId());
					}
				}
			}
		}
		/** 2. 取政务服务编排下的权限 */
		// 取政务服务编排下的流程
		Set<String> awsProcessIds = this.getAwsOrgPermRepositoryByUser(_uc, category, true);
		palProcessIds.addAll(awsProcessIds);
		// 取政务服务下本部门的流程，并收集有权限流程的全部责任部门
		List<PALRepositoryModel> list = new ArrayList<>();
		// deptIds collects duty departments of every permitted process in the workspace, not only
		// the requested one; getPermDepartment uses it to decide which sub departments to list.
		Set<String> deptIds = new HashSet<>();
		for (String id : palProcessIds) {
			PALRepositoryModel model = PALRepositoryCache.getCache().get(id);
			if (model != null && model.getWsId().equals(wsId)) {
				String deptId = model.getDutyDept();
				if (!UtilString.isEmpty(deptId)) {
					deptIds.add(deptId);
					if (deptId.equals(departmentId)) {
						list.add(model);
					}
				}
			}
		}

		// 排序器
		Collections.sort(list, new MyComparator());
		JSONArray repositoryArr = new JSONArray();
		for (PALRepositoryModel model : list) {
			JSONObject object = new JSONObject();
			object.put("id", model.getId());
			object.put("name", model.getName());
			object.put("version", VersionUtil.getVersionStrV(model.getVersion()));
			object.put("hasFile", false);
			object.put("method", model.getMethodId());
			object.put("category", model.getMethodCategory());

			// 附件加载：file: {[{id,name,url}...]}
			JSONArray file = new JSONArray();
			// Attachment rows of the model with FILETYPE 'f' from the upload table.
			StringBuffer sqlWhere = new StringBuffer();
			sqlWhere.append(" and PALREPOSITORYID ='").append(model.getId()).append("' and FILETYPE='f'");
			UpFileDao upFileDao = new UpFileDao();
			List<UpfileModel> search = upFileDao.search(sqlWhere.toString());
			if (search != null && search.size() > 0) {
				object.put("hasFile", true);
				for (UpfileModel upfileModel : search) {
					JSONObject fileObject = new JSONObject();
					fileObject.put("id", upfileModel.getUuid());
					fileObject.put("name", upfileModel.getFileName());

					String downloadUrl = "";
					DCContext dcContext = null;
					// Download links exist only when the COE_Upfile profile is configured;
					// otherwise url stays "".
					DCPluginProfile dcProfile = DCProfileManager.getDCProfile("com.evvalio.apps.coe.pal",
							"COE_Upfile");
					if (dcProfile != null) {
						// 实例化DC操作类
						dcContext = new DCContext(me, dcProfile,
								"com.evvalio.apps.coe.pal", "file", upfileModel.getPl_uuid(),
								upfileModel.getFileName()
						);
					}
					if (dcContext != null) {
						// 获取下载URL
						downloadUrl = dcContext.getDownloadURL() + "&isInline=false";
					}
					fileObject.put("url", downloadUrl);
					file.add(fileObject);
				}
			}
			object.put("file", file);

			// img:base64
			String imgSrc = "";
			String path = model.getFilePath();
			// The thumbnail is the model's "<id>.small.png" beside its file path, base64-encoded
			// as a data URL; no path or no file leaves imgSrc "".
			if (!UtilString.isEmpty(path)) {// 没有路径时，无img内容
				UtilFile utilFile = new UtilFile(path + "/" + model.getId() + ".small.png");
				if (utilFile.exists()) {
					byte[] base64Bytes = Base64.encode(utilFile.readBytes());
					imgSrc = "data:image/png;base64," + new String(base64Bytes);
				}
			}
			object.put("imgSrc", imgSrc);

			repositoryArr.add(object);
		}
		result.put("process", repositoryArr);
		List<DepartmentModel> deptList = new ArrayList<DepartmentModel>();
		// Sub departments that own permitted processes, found from the requested department
		// downward.
		getPermDepartment(deptList, deptIds, departmentId);
		JSONArray deptArr = new JSONArray();
		for (DepartmentModel dept : deptList) {
			JSONObject deptObj = new JSONObject();
			deptObj.put("id", dept.getId());
			deptObj.put("departmentName", dept.getName());
			deptArr.add(deptObj);
		}
		result.put("department", deptArr);
		ResponseObject ro = ResponseObject.newOkResponse();
		ro.setData(result);
		return ro.toString();
	}

	/** 递归组装有权限子部门 */
	private void getPermDepartment(List<DepartmentModel> list, Set<String> deptIds, String parentId) {
		List<DepartmentModel> subDeptList = SDK.getORGAPI().getSubDepartments(parentId);
		if (!isEmpty(subDeptList)) {
			for (DepartmentModel model : subDeptList) {
				if (deptIds.contains(model.getId())) {// 包含有权限流程的部门
					list.add(model);
				} else {
					// 递归
					getPermDepartment(list, deptIds, model.getId());
				}
			}
		}
	}

	/**
	 * Returns one model with its nearest permitted descendants as childData. A null or "publish"
	 * type counts published role-permitted processes; any other type counts in-use ones. Org
	 * permissions are not consulted.
	 */
	public String queryPublishProcessByParent(UserContext me, String id, String type) {
		String category = "process";

		/** 取权限：PAL 已发布的点 */
		// 取角色Id
		JSONObject param = this.getXPagesBasicParam(me, null);
		String roleId = param.getString("roleId");
		/** 1. 取PAL权限 */
		// 获取palVersionId-List
		PALRepository repository = new PALRepository();
		Set<String> palVersionIds = repository.getPalVersionIdByroleId(roleId);
		Set<String> palProcessIds = new HashSet<>();
		for (String versionId : palVersionIds) {
			List<PALRepositoryModel> list = PALRepositoryCache.getByVersionId(versionId);
			if (!this.isEmpty(list)) {
				for (PALRepositoryModel model : list) {
					if (type == null || "publish".equals(type)) {
						if (model.isPublish() && model.getMethodCategory().equals(category)) {
							palProcessIds.add(model.getId());
						}
					} else {
						if (model.isUse() && model.getMethodCategory().equals(category)) {
							palProcessIds.add(model.getId());
						}
					}
				}
			}
		}

		// 获取当前流程节点
		PALRepositoryModel model = PALRepositoryCache.getCache().get(id);
		// An unknown id ends the request with an AWSException naming the id.
		if (model == null) {
			throw new AWSException("查找失败 uuid: " + id);
		}
		JSONObject object = new JSONObject();
		object.put("id", model.getId());
		object.put("name", model.getName());
		object.put("version", VersionUtil.getVersionStrV(model.getVersion()));
		object.put("hasChild", false);
		object.put("childData", new JSONArray());
		object.put("method", model.getMethodId());
		object.put("category", model.getMethodCategory());
		object.put("level", model.getLevel());
		object.put("isPublish", model.isPublish());
		List<PALRepositoryModel> subList = new ArrayList<PALRepositoryModel>();
		// Collects the nearest permitted descendants; the walk does not continue below a hit.
		getPermSubPalRepository(subList, palProcessIds, model.getId());
		if (!isEmpty(subList)) {
			object.put("hasChild", true);
			JSONArray subArr = new JSONArray();
			for (PALRepositoryModel subModel : subList) {
				JSONObject subObj = new JSONObject();
				subObj.put("id", subModel.getId());
				subObj.put("name", subModel.getName());
				subObj.put("version", VersionUtil.getVersionStrV(subModel.getVersion()));
				subObj.put("hasFile", false);
				subObj.put("method", subModel.getMethodId());
				subObj.put("category", subModel.getMethodCategory());
				subObj.put("level", subModel.getLevel());
				subObj.put("isPublish", subModel.isPublish());
				// 附件加载：file: {[{id,name,url}...]}
				JSONArray file = new JSONArray();
				StringBuffer sqlWhere = new StringBuffer();
				sqlWhere.append(" and PALREPOSITORYID ='").append(subModel.getId()).append("' and FILETYPE='f'");
				UpFileDao upFileDao = new UpFileDao();
				List<UpfileModel> search = upFileDao.search(sqlWhere.toString());
				if (search != null && search.size() > 0) {
					subObj.put("hasFile", true);
					for (UpfileModel upfileModel : search) {
						JSONObject fileObject = new JSONObject();
						fileObject.put("id", upfileModel.getUuid());
						fileObject.put("name", upfileModel.getFileName());

						String downloadUrl = "";
						DCContext dcContext = null;
						DCPluginProfile dcProfile = DCProfileManager.getDCProfile("com.evvalio.apps.coe.pal",
								"COE_Upfile");
						if (dcProfile != null) {
							// 实例化DC操作类
							dcContext = new DCContext(me, dcProfile,
									"com.evvalio.apps.coe.pal", "file", upfileModel.getPl_uuid(),
									upfileModel.getFileName()
							);
						}
						if (dcContext != null) {
							// 获取下载URL
							downloadUrl = dcContext.getDownloadURL() + "&isInline=false";
						}
						fileObject.put("url", downloadUrl);
						file.add(fileObject);
					}
				}
				subObj.put("file", file);

				// img:base64
				String imgSrc = "";
				String path = subModel.getFilePath();
				if (!UtilString.isEmpty(path)) {// 没有路径时，无img内容
					UtilFile utilFile = new UtilFile(path + "/" + subModel.getId() + ".small.png");
					if (utilFile.exists()) {
						byte[] base64Bytes = Base64.encode(utilFile.readBytes());
						imgSrc = "data:image/png;base64," + new String(base64Bytes);
					}
				}
				subObj.put("imgSrc", imgSrc);

				subArr.add(subObj);
			}

			object.put("childData", subArr);
		}
		ResponseObject ro = ResponseObject.newOkResponse();
		ro.setData(object);
		return ro.toString();
	}

	// 递归获取有权限的子流程，命中后不再向下查找
	private void getPermSubPalRepository(List<PALRepositoryModel> list, Set<String> palProcessIds, String pid) {
		PALRepositoryModel model = PALRepositoryCache.getCache().get(pid);
		if (model != null) {
			List<PALRepositoryModel> subList = PALRepositoryCache.getAllSubModelsByPid(model.getWsId(), model.getId());
			if (!isEmpty(subList)) {
				Collections.sort(subList, new Comparator<PALRepositoryModel>() {

					@Override
					public int compare(PALRepositoryModel o1, PALRepositoryModel o2) {
						int level1 = o1.getLevel();
						int level2 = o2.getLevel();
						if (level1 != level2) {
							return level1 - level2;
						}
						// 排序2. 根据指定的顺序排序
						int orderIndex1 = o1.getOrderIndex();
						int orderIndex2 = o2.getOrderIndex();
						return orderIndex1 - orderIndex2;
					}
				});
				for (PALRepositoryModel subModel : subList) {
					if (palProcessIds.contains(subModel.getId())) {// 包含有权限流程
						list.add(subModel);
					} else {
						// 递归
						getPermSubPalRepository(list, palProcessIds, subModel.getId());
					}
				}
			}
		}
	}

	/**
	 * Opens a published view of the model. Models of method "default" are refused with an
	 * AWSException; a null or "publish" type uses the three-argument portal HTML call, any other
	 * type the four-argument call with false. An uncached id is still passed on.
	 */
	public String openPublishRepository(UserContext me, String uuid, String type) {
		// 方法为default的文件不支持打开
		PALRepositoryModel model = PALRepositoryCache.getCache().get(uuid);
		if (model != null && "default".equals(model.getMethodId())) {
			throw new AWSException("当前文件类型不支持打开");
		} else if (type == null || "publish".equals(type)) {
			return PALRepositoryQueryAPIManager.getInstance().getPublishPortalHtml(me, uuid, null);
		}
		return PALRepositoryQueryAPIManager.getInstance().getPublishPortalHtml(me, uuid, null, false);
	}

	/** 获取二级节点 */
	public String querySecondLevelRepositoryDataJson(UserContext me, String wsId, String type) {
		JSONArray result = new JSONArray();
		// 查找流程下，全部第一级子节点
		List<PALRepositoryModel> firstLevelModels = PALRepositoryCache.getAllSubModelsByPid(wsId, "process");
		if (!isEmpty(firstLevelModels)) {
			// Only the first model seen per version of the first-level nodes is expanded, so
			// several models of one version are not listed twice.
			Set<String> versionIds = new HashSet<>(); // 已处理过的版本
			for (PALRepositoryModel model : firstLevelModels) {
				if (!versionIds.contains(model.getVersionId())) {// 每个版本只取第一个
					List<PALRepositoryModel> secendLevelModels = PALRepositoryCache.getAllSubModelsByPid(wsId,
							model.getId());
					if (!this.isEmpty(secendLevelModels)) {
						// A non-null type other than "publish" lists in-use nodes; null or
						// "publish" lists published nodes.
						if (type != null && !"publish".equals(type)) {
							for (PALRepositoryModel sModel : secendLevelModels) {
								if (sModel.isUse()) {
									JSONObject object = new JSONObject();
									object.put("id", sModel.getId());
									object.put("name", sModel.getName());
									object.put("level", sModel.getLevel());
									object.put("parentId", sModel.getParentId());
									object.put("method", sModel.getMethodId());
									object.put("category", sModel.getMethodCategory());
									object.put("parentName", model.getName());
									object.put("isPublish", model.isPublish());
									result.add(object);
								}

							}
						} else {
							for (PALRepositoryModel sModel : secendLevelModels) {
								if (sModel.isPublish()) {
									JSONObject object = new JSONObject();
									object.put("id", sModel.getId());
									object.put("name", sModel.getName());
									object.put("level", sModel.getLevel());
									object.put("parentId", sModel.getParentId());
									object.put("method", sModel.getMethodId());
									object.put("category", sModel.getMethodCategory());
									object.put("parentName", model.getName());
									object.put("isPublish", model.isPublish());
									result.add(object);
								}

							}
						}
					}
					versionIds.add(model.getVersionId());
				}
			}
		}
		ResponseObject ro = ResponseObject.newOkResponse();
		ro.setData(result);
		return ro.toString();
	}
	/**
	 * Third-level nodes under each first-level process of the workspace. Each carries
	 * possessionCount, the number of process.bpmn2 models below it, and a privilege flag.
	 */
	public String queryThirdLevelRepositoryDataJson(UserContext me, String wsId,String type) {
		JSONArray result = new JSONArray();
		ResponseObject ro = ResponseObject.newOkResponse();
		ro.setData(result);
		Set<String> versionIds = new HashSet<String>();
		List<PALRepositoryModel> firstLevelModels = PALRepositoryCache.getAllSubModelsByPid(wsId, "process");
		if (isEmpty(firstLevelModels)) {
			return ro.toString();
		}
		CoeUser coeUserDao = CoeUserDaoFactory.createUser();
		// CoE managers get privilege 1 on every node; for others it depends on the team
		// permissions loaded below.
		boolean isCoEManager = coeUserDao.isCoEManager(me.getUID());
		PublisherClientDao publisherDao = new PublisherClientDao();
		// Resource ids the user's teams grant; compared against descendant model ids.
		List<String> resourceIds = publisherDao.getTeamUserPerms(me.getUID());
		for (PALRepositoryModel model : firstLevelModels) {
			if (versionIds.contains(model.getVersionId())) {
				continue;
			}
			List<PALRepositoryModel> secendLevelModels = PALRepositoryCache.getAllSubModelsByPid(wsId, model.getId());
			if (isEmpty(secendLevelModels)) {
				continue;
			}
			for (PALRepositoryModel sModel : secendLevelModels) {
				List<PALRepositoryModel> thirdLevelModels = PALRepositoryCache.getAllSubModelsByPid(wsId, sModel.getId());
				if (isEmpty(thirdLevelModels)) {
					continue;
				}
				for (PALRepositoryModel tModel : thirdLevelModels) {
					// A non-null type other than "publish" lists in-use third-level nodes; null or
					// "publish" lists nodes that are published or of method "default".
					if(type != null && !"publish".equals(type)) {
						if(tModel.isUse()) {
							List<PALRepositoryModel> possessionList = new ArrayList<>();
							// Every descendant of the node, gathered depth-first.
							getAllPalRepositoryModelsByPid(wsId, tModel.getId(), possessionList);
							int privalige = 1;//是否有权限
							//非CoE管理员仅在拥有其下某个已启用流程模型的权限时可选
							if(!isCoEManager) {
								privalige = 0;
								for(int i=0;i<possessionList.size();i++) {
									PALRepositoryModel mo = possessionList.get(i);
									if("process.bpmn2".equals(mo.getMethodId()) && mo.isUse()
											&& resourceIds.contains(mo.getId())) {
										privalige = 1;
										break;
									}
								}
							}
							// Counts in-use process.bpmn2 descendants, whether or not the user
							// holds permission on them.
							long possessionCount = 0;//拥有业务模型的数量
							for(int m=0;m<possessionList.size();m++) {
								PALRepositoryModel mo = possessionList.get(m);
								if("process.bpmn2".equals(mo.getMethodId()) && mo.isUse()) {
									possessionCount++;
								}
							}
							JSONObject object = new JSONObject();
							object.put("id", tModel.getId());
							object.put("name", tModel.getName());
							object.put("level", tModel.getLevel());
							object.put("parentId", tModel.getParentId());
							object.put("method", tModel.getMethodId());
							object.put("category", tModel.getMethodCategory());
							object.put("parentName", sModel.getName());
							object.put("isPublish", tModel.isPublish());
							object.put("possessionCount", possessionCount);
							if(isCoEManager) {
								object.put("privilege", 1);
							}else {
								object.put("privilege", privalige);
							}
							
							result.add(object);
						}
						
					}else {
						//可见
						if(tModel.isPublish() || "default".equals(tModel.getMethodId())) {
							List<PALRepositoryModel> possessionList = new ArrayList<>();
							getAllPalRepositoryModelsByPid(wsId, tModel.getId(), possessionList);
							long possessionCount = 0;//拥有业务模型的数量
							for(int m=0;m<possessionList.size();m++) {
								PALRepositoryModel mo = possessionList.get(m);
								// In the publish listing only published process.bpmn2 descendants
								// are counted, and privilege is 1 for everyone.
								if("process.bpmn2".equals(mo.getMethodId()) && mo.isPublish()) {
									possessionCount++;
								}
							}
							JSONObject object = new JSONObject();
							object.put("id", tModel.getId());
							object.put("name", tModel.getName());
							object.put("level", tModel.getLevel());
							object.put("parentId", tModel.getParentId());
							object.put("method", tModel.getMethodId());
							object.put("category", tModel.getMethodCategory());
							object.put("parentName", sModel.getName());
							object.put("isPublish", tModel.isPublish());
							object.put("possessionCount", possessionCount);
							object.put("privilege", 1);
							result.add(object);
						}
						
					}
				}
			}
			// Marks the version as handled only after all its levels were processed.
			versionIds.add(model.getVersionId());
		}
		return ro.toString();
	}
	/**
	 * Appends every descendant of pid depth-first: a parent's direct children are added before any
	 * grandchildren below them.
	 */
	private void getAllPalRepositoryModelsByPid(String wsId,String pid,List<PALRepositoryModel> list) {
		List<PALRepositoryModel> children = PALRepositoryCache.getAllSubModelsByPid(wsId,pid);
		if(children !=null && children.size()>0) {
			list.addAll(children);
			for(PALRepositoryModel model : children) {
				getAllPalRepositoryModelsByPid(wsId, model.getId(), list);
			}
		}
	}
	/**
	 * Teams the user belongs to, across every network: each active team (status "1") whose member
	 * list contains the user, with type label, logo, member count and the sorted member names.
	 */
	public String queryJoinedTeamByUserId(UserContext me) {
		JSONArray result = new JSONArray();
		JSONArray networks = getAllNetworks();
		for (Object object : networks) {
			JSONObject network = (JSONObject)object;
			String networkId = network.getString("id");
			// A LinkedHashMap keeps the order the network app returned and keeps one entry per
			// team id.
			Map<String, JSONObject> teamMap = new LinkedHashMap<>();
			AppAPI appAPI = SDK.getAppAPI();
			Map<String, Object> params = new HashMap<>();
			String aslp = "aslp://com.evvalio.apps.network/queryTeamsByNetwork";
			params.put("networkId", networkId);
			params.put("sid", _uc.getSessionId());
			// The network app is queried through ASLP as the publisher app, using the session in
			// _uc.
			ResponseObject ro = appAPI.callASLP(appAPI.getAppContext("com.evvalio.apps.coe.pal.publisher"), aslp, params);
			// A response without data skips this network.
			if(ro.toJsonObject().get("data") != null ) {
				JSONArray teams = JSONObject.parseObject(ro.toJsonObject().toString()).getJSONObject("data").getJSONArray("teams");
				if(teams !=null && teams.size()>0) {
					for(int i=0;i<teams.size();i++) {
						JSONObject team = teams.getJSONObject(i);
						if("1".equals(team.getString("teamStatus"))) {
							teamMap.put(team.getString("id"), team);
						}
					}
				}
				
				for(Map.Entry<String, JSONObject> entry : teamMap.entrySet() ) {
					JSONObject team = entry.getValue();
					String id = team.getString("id");
					Map<String,Object> numberMap = new HashMap<>();
					numberMap.put("teamId", id);
					numberMap.put("sid", _uc.getSessionId());
					// Member list of the team, fetched per team.
					ResponseObject teamNumberRo = appAPI.callASLP(appAPI.getAppContext("com.evvalio.apps.coe.pal.publisher"), "aslp://com.evvalio.apps.network/queryTeamMemberByTeamId", numberMap);
					if(teamNumberRo.toJsonObject().get("data") != null ) {
						JSONArray teamNumbers = JSONObject.parseObject(teamNumberRo.toJsonObject().toString()).getJSONObject("data").getJSONArray("teamMembers");
						boolean flag = false;
						for(Object o4 : teamNumbers) {
							JSONObject teamNumber = (JSONObject)o4;
							if(teamNumber.getString("userId").equals(_uc.getUID())) {
								flag = true;
								break;
							}
						}
						if(!flag) {
							continue;
						}
						String teamName = team.getString("teamName");
						String teamType = team.getString("teamType");
						String teamTypeIcon = "../apps/com.evvalio.apps.network/img/team/type_"+teamType+".png";
						String teamTypeName = "";
						// Type codes "1", "2" and "3" map to fixed labels; any other code leaves
						// the label empty.
						if("1".equals(teamType)) {
							teamTypeName = "公共";
						}else if("2".equals(teamType)) {
							teamTypeName = "私有";
						}else if("3".equals(teamType)) {
							teamTypeName = "私密";
						}
						String teamLogo = team.getString("teamLogo");
						// An empty logo string falls back to the bundled team logo.
						String teamLogoSrc = "".equals(teamLogo)?"../apps/com.evvalio.apps.network/img/team/logo_2.png":teamLogo;
						int teamMembersNum = team.getInteger("memberAmount") == null ? 0 : team.getInteger("memberAmount");
						
						List<String> numbers = new ArrayList<>();
						for(Object o4 : teamNumbers) {
							JSONObject teamNumber = (JSONObject)o4;
							numbers.add(teamNumber.getString("userName"));
						}
						// Member names are sorted and joined with commas into one string.
						Collections.sort(numbers);
						JSONObject teamData = new JSONObject();
						teamData.put("id", id);
						teamData.put("name", teamName);
						teamData.put("teamType", teamType);
						teamData.put("teamTypeIcon", teamTypeIcon);
						teamData.put("teamTypeName", teamTypeName);
						teamData.put("teamLogoSrc", teamLogoSrc);
						teamData.put("teamMembersNum", teamMembersNum);
						teamData.put("numbers", String.join(",", numbers));
						result.add(teamData);
					}
					
				}
				
			}
		}
		ResponseObject ro = ResponseObject.newOkResponse();
		ro.setData(result);
		return ro.toString();
	}
	/**
	 * Active public or private teams of every network that the user is not a member of, with the
	 * same display fields as queryJoinedTeamByUserId except the member names.
	 */
	public String queryNotJoinTeamByUserId(UserContext me) {
		JSONArray result = new JSONArray();
		JSONArray networks = getAllNetworks();
		for (Object object : networks) {
			JSONObject network = (JSONObject)object;
			String networkId = network.getString("id");
			Map<String, JSONObject> teamMap = new LinkedHashMap<>();
			AppAPI appAPI = SDK.getAppAPI();
			Map<String, Object> params = new HashMap<>();
			String aslp = "aslp://com.evvalio.apps.network/queryTeamsByNetwork";
			params.put("networkId", networkId);
			params.put("sid", _uc.getSessionId());
			ResponseObject ro = appAPI.callASLP(appAPI.getAppContext("com.evvalio.apps.coe.pal.publisher"), aslp, params);
			if(ro.toJsonObject().get("data") != null ) {
				JSONArray teams = JSONObject.parseObject(ro.toJsonObject().toString()).getJSONObject("data").getJSONArray("teams");
				if(teams !=null && teams.size()>0) {
					for(int i=0;i<teams.size();i++) {
						JSONObject team = teams.getJSONObject(i);
						if("1".equals(team.getString("teamStatus"))) {
							teamMap.put(team.getString("id"), team);
						}
					}
				}
				
				//处理公共和私有的部门或群组
				for(Map.Entry<String, JSONObject> entry : teamMap.entrySet() ) {
					JSONObject team = entry.getValue();
					String id = team.getString("id");
					String teamType = team.getString("teamType");
					// Teams of type "3" are never offered.
					if("3".equals(teamType)) {
						continue;
					}
					Map<String,Object> numberMap = new HashMap<>();
					numberMap.put("teamId", id);
					numberMap.put("sid", _uc.getSessionId());
					ResponseObject teamNumberRo = appAPI.callASLP(appAPI.getAppContext("com.evvalio.apps.coe.pal.publisher"), "aslp://com.evvalio.apps.network/queryTeamMemberByTeamId", numberMap);
					if(teamNumberRo.toJsonObject().get("data") != null ) {
						JSONArray teamNumbers = JSONObject.parseObject(teamNumberRo.toJsonObject().toString()).getJSONObject("data").getJSONArray("teamMembers");
						boolean flag = false;
						for(Object o4 : teamNumbers) {
							JSONObject teamNumber = (JSONObject)o4;
							if(teamNumber.getString("userId").equals(_uc.getUID())) {
								flag = true;
								break;
							}
						}
						// Teams that already include the user are skipped.
						if(flag) {
							continue;
						}
						String teamName = team.getString("teamName");
						String teamTypeIcon = "../apps/com.evvalio.apps.network/img/team/type_"+teamType+".png";
						String teamTypeName = "";
						if("1".equals(teamType)) {
							teamTypeName = "公共";
						}else if("2".equals(teamType)) {
							teamTypeName = "私有";
						}else if("3".equals(teamType)) {
							teamTypeName = "私密";
						}
						String teamLogo = team.getString("teamLogo");
						String teamLogoSrc = "".equals(teamLogo)?"../apps/com.evvalio.apps.network/img/team/logo_2.png":teamLogo;
						int teamMembersNum = team.getInteger("memberAmount") == null ? 0 : team.getInteger("memberAmount");
						
						JSONObject teamData = new JSONObject();
						teamData.put("id", id);
						teamData.put("name", teamName);
						teamData.put("teamType", teamType);
						teamData.put("teamTypeIcon", teamTypeIcon);
						teamData.put("teamTypeName", teamTypeName);
						teamData.put("teamLogoSrc", teamLogoSrc);
						teamData.put("teamMembersNum", teamMembersNum);
						result.add(teamData);
					}
					
				}
				
			}
		}
		ResponseObject ro = ResponseObject.newOkResponse();
		ro.setData(result);
		return ro.toString();
	}
	/**
	 * Lists {networkName, id} for every network the network app returns through ASLP with the
	 * session in _uc; an answer without data gives an empty array.
	 */
	private JSONArray getAllNetworks() {
		JSONArray result = new JSONArray();
		String sourceAppId = "com.evvalio.apps.coe.pal.publisher";
		String aslp = "aslp://com.evvalio.apps.network/queryAllNetwork";
        Map<String, Object> params = new HashMap<>();
        params.put("sid", _uc.getSessionId());
        AppAPI appAPI = SDK.getAppAPI();
        ResponseObject ro = appAPI.callASLP(appAPI.getAppContext(sourceAppId), aslp, params);
        if(ro.toJsonObject().get("data") != null) {
        	JSONArray networks = JSONObject.parseObject(ro.toJsonObject().toString()).getJSONObject("data").getJSONArray("networks");
        	for(Object object : networks) {
        		JSONObject obj = (JSONObject)object;
        		JSONObject temp = new JSONObject();
        		temp.put("networkName",obj.getString("networkName"));
        		temp.put("id",obj.getString("id"));
        		result.add(temp);
        	}
        }
        return result;
	}
	
	 /**
	  * Appends every department below parentId, each followed by its own subtree, depth-first.
	  */
	 private void getSubDepartments(List<DepartmentModel> list, String parentId){
	     List<DepartmentModel> subDeptList = SDK.getORGAPI().getSubDepartments(parentId);
	     if (!isEmpty(subDeptList)){
	     	for (DepartmentModel model : subDeptList) {
				list.add(model);
				getSubDepartments(list, model.getId());
			}
	     }
	 }

	    /**
	     * Department drill-down of the process map: the department itself followed by the sub
	     * departments that own permitted processes, and the permitted processes of all those
	     * departments, each process listed once.
	     */
	    public String openProcessMapOrgDeptData(UserContext me, String wsId, String departmentId){

	        JSONObject result = new JSONObject();
	        //根据用户ID 查询对于应用的权限
	        String category = "process";
	        JSONObject param = getXPagesBasicParam(me, null);
	        String roleId = param.getString("roleId");
	        PALRepository repository = new PALRepository();
	        // 发布到角色的业务模型
	        Set<String> palVersionIds = repository.getPalVersionIdByroleId(roleId);
	        Set<String> palProcessIds = new HashSet<>();
	        for (String versionId : palVersionIds){
	            List<PALRepositoryModel> list = PALRepositoryCache.getByVersionId(versionId);
	            if (isEmpty(list)){
	                continue;
	            }
	            for (PALRepositoryModel model : list) {
	                if (model.isPublish() && model.getMethodCategory().equals(category)){
	                    palProcessIds.add(model.getId());
	                }
	            }
	        }

	        Set<String> awsProcessIds = this.getAwsOrgPermRepositoryByUser(_uc, category, true);
	        palProcessIds.addAll(awsProcessIds);
	        Set<String> deptIds = new HashSet<>();
	        for (String id : palProcessIds) {
	            PALRepositoryModel model = (PALRepositoryModel) PALRepositoryCache.getCache().get(id);
	            if (model != null){
	                // Duty departments of permitted processes in the workspace decide which sub
	                // departments are listed.
	                if (model.getWsId().equals(wsId)) {
	                    String deptId = model.getDutyDept();
	                    if (UtilString.isEmpty(deptId)){
	                        continue;
	                    }
	                    deptIds.add(deptId);
	                }
	            }
	        }
	        List<DepartmentModel> deptList = new ArrayList<>();
	        this.getPermDepartment(deptList, deptIds, departmentId);
	        JSONArray deptArr = new JSONArray();
	        JSONObject selfDeptObj = new JSONObject();
	        SDK.getORGAPI().getDepartmentById(departmentId);
	        // The requested department leads the list so its own processes come first.
	        selfDeptObj.put("id", departmentId);
	        selfDeptObj.put("departmentName", SDK.getORGAPI().getDepartmentById(departmentId).getName());
	        deptArr.add(selfDeptObj);
	        for (DepartmentModel dept : deptList) {
	            JSONObject deptObj = new JSONObject();
	            deptObj.put("id", dept.getId());
	            deptObj.put("departmentName", dept.getName());
	            deptArr.add(deptObj);

	        }
	        result.put("department", deptArr);
	        //根据部门ID 查询流程图
	        JSONArray repositoryArr = new JSONArray();
	        // Shared across the per-department calls so a process already listed under an earlier
	        // department is skipped later.
	        Set<String> repositoryModel_Ids = new HashSet<>();
	        if (deptArr != null && deptArr.size() > 0) {
	            for (Object obj : deptArr) {
	                JSONObject deptObj = (JSONObject) obj;
	                // Each call recomputes the permission sets before filtering by its department.
	                JSONArray processArray = this.openProcessMapOrgDeptDataBySelfSubDept(me, wsId, deptObj.getString("id"), repositoryModel_Ids);
	                for (Object processObj : processArray) {
	                    repositoryArr.add(processObj);
	                }
	            }
	        }
	        result.put("process", repositoryArr);
	        ResponseObject ro = ResponseObject.newOkResponse();
	        ro.setData(result);
	        return ro.toString();
	    }
	/**
	 * 流程地图，显示用户所属部门的下级部门数据
	 */
	private JSONArray openProcessMapOrgDeptDataBySelfSubDept(UserContext me, String wsId, String departmentId, Set<String> repositoryModel_Ids) {
		String category = "process";
		JSONObject param = getXPagesBasicParam(me, null);
		String roleId = param.getString("roleId");
		PALRepository repository = new PALRepository();
		Set<String> palVersionIds = repository.getPalVersionIdByroleId(roleId);
		Set<String> palProcessIds = new HashSet<String>();
		for (String versionId : palVersionIds) {
			List<PALRepositoryModel> list = PALRepositoryCache.getByVersionId(versionId);
			if (isEmpty(list)) {
				continue;
			}
			for (PALRepositoryModel model : list) {
				if (model.isPublish() && model.getMethodCategory().equals(category)) {
					palProcessIds.add(model.getId());
				}
			}
		}
		// 关联到AWS组织权限所有流程数据
		Set<String> awsProcessIds = getAwsOrgPermRepositoryByUser(_uc, category, true);
		palProcessIds.addAll(awsProcessIds);
		// 查询在选择的COE子阵列空间中，组织架构为选择的department的流程数据
		List<PALRepositoryModel> list = new ArrayList<PALRepositoryModel>();
		for (String id : palProcessIds) {
			PALRepositoryModel model = (PALRepositoryModel) PALRepositoryCache.getCache().get(id);
			if (model == null) {
				continue;
			}
			if (!model.getWsId().equals(wsId)) {
				continue;
			}
			String deptId = model.getDutyDept();
			if (UtilString.isEmpty(deptId)) {
				continue;
			}
			if (!deptId.equals(departmentId)) {
				continue;
			}
			list.add(model);
		}
		Collections.sort(list, new MyComparator());
		JSONArray repositoryArr = new JSONArray();
		for (PALRepositoryModel model : list) {
			// Ids already emitted for an earlier department are skipped.
			if (repositoryModel_Ids.contains(model.getId())) {
				continue;
			}
			repositoryModel_Ids.add(model.getId());
			JSONObject object = new JSONObject();
			object.put("id", model.getId());
			object.put("name", model.getName());
			object.put("version", VersionUtil.getVersionStrV(model.getVersion()));
			object.put("hasFile", false);
			object.put("method", model.getMethodId());
			object.put("category", model.getMethodCategory());
			JSONArray file = new JSONArray();
			// 流程附件
			StringBuffer sqlWhere = new StringBuffer();
			sqlWhere.append(" and PALREPOSITORYID ='").append(model.getId()).append("' and FILETYPE='f'");
			UpFileDao upFileDao = new UpFileDao();
			List<UpfileModel> search = upFileDao.search(sqlWhere.toString());
			if (search != null && search.size() > 0) {
				object.put("hasFile", true);
				for (UpfileModel upfileModel : search) {
					JSONObject fileObject = new JSONObject();
					fileObject.put("id", upfileModel.getUuid());
					fileObject.put("name", upfileModel.getFileName());
					String downloadUrl = "";
					DCContext dcContext = null;
					DCPluginProfile dcProfile = DCProfileManager.getDCProfile("com.evvalio.apps.coe.pal", "COE_Upfile");
					if (dcProfile != null) {
						dcContext = new DCContext(me, dcProfile, "com.evvalio.apps.coe.pal", "file", upfileModel.getPl_uuid(), upfileModel.getFileName());
					}
					if (dcContext != null) {
						downloadUrl = dcContext.getDownloadURL() + "&isInline=false";
					}
					fileObject.put("url", downloadUrl);
					file.add(fileObject);
				}
			}
			object.put("file", file);
			// 流程图
			String imgSrc = "";
			String path = model.getFilePath();
			if (!UtilString.isEmpty(path)) {
				UtilFile utilFile = new UtilFile(path + "/" + model.getId() + ".small.png");
				if (utilFile.exists()) {
					byte[] base64Bytes = Base64.encode(utilFile.readBytes());
					imgSrc = "data:image/png;base64," + new String(base64Bytes);
				}
			}
			object.put("imgSrc", imgSrc);
			repositoryArr.add(object);
		}
		return repositoryArr;
	}
	/**
	 * 首页轮播图片的后台数据组装
	 */
	public String bannerCarouselData(UserContext me) {
		ResponseObject ro = ResponseObject.newOkResponse();
		DCContext bannerDcContext = null;
		DCPluginProfile dcProfile = DCProfileManager.getDCProfile("com.evvalio.apps.coe.pal", "portalTheme");
		if (dcProfile != null) {
			bannerDcContext = new DCContext(_uc, dcProfile, "portal", "banner");
		}
		JSONArray pictures = new JSONArray();
		int total = 0;
		// 读取文件流
		if (bannerDcContext != null) {
			File file = new File(bannerDcContext.getPath());
			if (file.exists()) {
				File[] files = file.listFiles();
				if (files != null) {
					List<File> fileList = Arrays.asList(files);// 数组转集合
					total = fileList.size();
					Collections.sort(fileList, new Comparator<File>() {

						@Override
						public int compare(File o1, File o2) {
							if (o1.isDirectory() && o2.isFile())// 两个比较的 一个是文件夹 一个是文件
								return -1;
							if (o1.isFile() && o2.isDirectory())// 两个比较的 一个是文件夹 一个是文件
								return 1;
							return o1.getName().compareTo(o2.getName());// 两个文件一样的情况下 通过名字返回比较的值--0两个文件名字是一样的-1则表示前一个文件的值小于后一个文件值
						}
					});
					for (int i = 0; i < fileList.size(); i++) {
						File file2 = files[i];
						String src = new DCContext(_uc, dcProfile, "com.evvalio.apps.coe.pal", "portal", "banner", file2.getName()).getDownloadURL();
						JSONObject object = new JSONObject();
						object.put("index", i);
						object.put("src", src);
						object.put("name", file2.getName());
						pictures.add(object);
					}
				}
			}
		}
		JSONObject data = new JSONObject();
		data.put("pictures", pictures);
		data.put("sid", me.getSessionId());
		data.put("total", total);
		ro.put("data", data);
		return ro.toString();
	}
	/**
	 * 我参与的流程地图
	 */
	public String participantDataQuery(UserContext me, String count) {
		// count must parse as an integer and be zero or more; a non-numeric value throws
		// NumberFormatException, a negative one an AWSException.
		int c = Integer.parseInt(count);
		if(c<0) {
			throw new AWSException("xpages配置参数错误count="+count);
		}
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("sid", me.getSessionId());
		result.put("uid", me.getUID());
		JSONArray array = new JSONArray();
		// 关联到AWS组织权限所有流程数据
		Set<String> ids = getAwsOrgPermRealtionRepositoryByUser(me, "process", true);
		List<PALRepositoryModel> list = new ArrayList<PALRepositoryModel>();
		for (String id : ids) {
			PALRepositoryModel model = (PALRepositoryModel) PALRepositoryCache.getCache().get(id);
			if (model != null) {
				list.add(model);
			}
		}
		// Newest published first, then level and orderIndex; only the first count models are
		// rendered.
		Collections.sort(list, new MyComparator());
		PublishListHistory pHistory = new PublishListHistory();
		for (int i = 0; i < list.size() && i < c; i++) {
			PALRepositoryModel model = list.get(i);
			JSONObject object = new JSONObject();
			object.put("id", model.getId());
			object.put("name", model.getName());
			object.put("versionId", model.getVersionId());
			object.put("method", model.getMethodId());
			object.put("date", model.getPublishDate()==null?"":model.getPublishDate());
            
			String taskId = pHistory.getLastPublishTaskIdByModelId(model.getId());
			object.put("taskId", taskId == null ? "" : taskId);
			array.add(object);
		}
		result.put("data", array);
		return HtmlPageTemplate.merge("com.evvalio.apps.coe.pal.publisher", "publish.client.xpages.participant.html", result);
	}
	/**
	 * @功能：：我负责的流程
	 */
	public String responsibleDataQuery(UserContext me, String count) {
		int c = Integer.parseInt(count);
		if(c<0) {
			throw new AWSException("xpages配置参数错误count="+count);
		}
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("sid", me.getSessionId());
		result.put("uid", me.getUID());
		JSONArray array = new JSONArray();
		// 关联到负责人为当前用户的所有流程数据
		Set<String> ids = getPermRepositoryByDutyPerson(me, "process", true);
		List<PALRepositoryModel> list = new ArrayList<PALRepositoryModel>();
		for (String id : ids) {
			PALRepositoryModel model = (PALRepositoryModel) PALRepositoryCache.getCache().get(id);
			if (model != null) {
				list.add(model);
			}
		}
		Collections.sort(list, new MyComparator());
		PublishListHistory pHistory = new PublishListHistory();
		for (int i = 0; i < list.size() && i < c; i++) {
			PALRepositoryModel model = list.get(i);
			JSONObject object = new JSONObject();
			object.put("id", model.getId());
			object.put("name", model.getName());
			object.put("versionId", model.getVersionId());
			object.put("method", model.getMethodId());
			object.put("date", model.getPublishDate()==null?"":model.getPublishDate());
			
			String taskId = pHistory.getLastPublishTaskIdByModelId(model.getId());
			object.put("taskId", taskId == null ? "" : taskId);
			array.add(object);
		}
		result.put("data", array);
		return HtmlPageTemplate.merge("com.evvalio.apps.coe.pal.publisher", "publish.client.xpages.responsible.html", result);
	}
	/**
	 * @功能：岗位职责
	 */
	public String postresponsibilityDataQuery(UserContext me, String count) {
		int c = Integer.parseInt(count);
		if(c<0) {
			throw new AWSException("xpages配置参数错误count="+count);
		}
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("sid", me.getSessionId());
		result.put("uid", me.getUID());
		
		return HtmlPageTemplate.merge("com.evvalio.apps.coe.pal.publisher", "publish.client.xpages.postresponsibility.html", result);
	}
	/**
	 * @功能：RACI矩阵
	 */
	public String rcaimatrixDataQuery(UserContext me, String count) {
		int c = Integer.parseInt(count);
		if(c<0) {
			throw new AWSException("xpages配置参数错误count="+count);
		}
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("sid", me.getSessionId());
		result.put("uid", me.getUID());
		
		String userId = me.getUID();
		// Main role plus secondary roles; a role-type entry marks the row as involving the user
		// when its role is in this set.
		Set<String> roleIds = new HashSet<String>();
		{// 当前用户的主角色与兼任角色
			RoleModel role = me.getRoleModel();// 获取用户主角色
			roleIds.add(role.getId());
			List<UserMapModel> userMapModels = UserMapCache.getMapListOfUser(userId);// 获取用户副角色
			if (!isEmpty(userMapModels)) {
				for (UserMapModel usermap : userMapModels) {
					roleIds.add(usermap.getRoleId());
				}
			}
		}
		// 关联到我所参与的流程
		Set<String> ids = getAwsOrgPermRealtionRepositoryByUser(me, "process", true);

		List<PALRepositoryModel> list = new ArrayList<PALRepositoryModel>();
		for (String id : ids) {
			PALRepositoryModel model = (PALRepositoryModel) PALRepositoryCache.getCache().get(id);
			if (model != null) {
				list.add(model);
			}
		}
		// Newest publish date first when both dates exist and differ; otherwise by name.
		Collections.sort(list, new Comparator<PALRepositoryModel>() {
			@Override
			public int compare(PALRepositoryModel o1, PALRepositoryModel o2) {
				Timestamp time1 = o1.getPublishDate();
				Timestamp time2 = o2.getPublishDate();
				if (time1 != null && time2 != null && !time1.equals(time2)) {
					return time2.compareTo(time1);
				}
				return o1.getName().compareTo(o2.getName());
			}
		});
		JSONArray data = new JSONArray();
		int index = 0;
		for (PALRepositoryModel model : list) {
			// Checked per process as well as per row, since the inner break ends only the current
			// process's shapes.
			if (index >= c) {
				break;
			}
			String repositoryId = model.getId();
			String dutyUser = model.getDutyUser();
			String dutyUserName = "";
			if (!UtilString.isEmpty(dutyUser)) {
				UserModel userModel = SDK.getORGAPI().getUser(dutyUser);// user
				if (userModel != null) {
					dutyUserName = userModel.getUserName();
				}
			}
			
			String name = model.getName();
			// Shapes of the process with their attributes, ordered by number through
			// OutputWordUtil.
			List<Map<String, Object>> shapeList = CoeDesignerUtil.getShapeMessageJson2(repositoryId);// 每个流程节点信息
			OutputWordUtil.orderByNumber(shapeList);// 排序map
			for (Map<String, Object> shape : shapeList) {
				JSONObject trObj = new JSONObject();
				trObj.put("duty_r", "");// R/Responsibility 责任人
				trObj.put("counselor_c", "");// C/Counselor 参与人、审批人
				trObj.put("approval_a", "");// A/Approval 审批人
				trObj.put("notify_i", "");// I/Notify 知会人
				
				Set<String> relation = new HashSet<String>();
				JSONObject dataAttributes = (JSONObject) shape.get("attributes");
				if (dataAttributes != null) {
					JSONArray dataAttributesJsonArray = dataAttributes.getJSONArray("attributesJsonArray");
					// Maps each referenced id to the shape relation's JSON text, whose type says
					// whether it is a department, user or role.
					Map<String, String> shapeModelMap = OutputWordUtil.getShapeRelationMap(repositoryId, (String) shape.get("id"));
					boolean flag = false;
					for (int i = 0; i < dataAttributesJsonArray.size(); i++) {
						String values = "";
						JSONObject dataAttribute = dataAttributesJsonArray.getJSONObject(i);
						// Only awsorg-type attributes hold RACI assignments; other attributes are
						// ignored.
						if (dataAttribute != null && dataAttribute.containsKey("type") && "awsorg".equals(dataAttribute.getString("type"))) {
							String key = dataAttribute.getString("key");
							String attributeValue = dataAttribute.getString("value");
							StringBuilder keyValue = new StringBuilder();
							if (key == null || attributeValue == null || attributeValue.length() == 0) {
								continue;
							}
							// The stored value is a JSON-like array; brackets and quotes are
							// stripped and duplicates removed, so ["u1","r1"] becomes u1,r1.
							attributeValue = attributeValue.replace("[", "").replace("]", "").replace("\"", "");
							String[] keyValues = OutputWordUtil.removeRepeat(attributeValue, ",").split(",");
							for (String keyId : keyValues) {
								// Ids missing from the shape relation map are skipped.
								if ("".equals(keyId) || !shapeModelMap.containsKey(keyId)) {
									continue;
								}
								String text = shapeModelMap.get(keyId);
								JSONObject object = JSONObject.parseObject(text);
								String type = object.getString("type");
								if ("department".equals(type)) {
									DepartmentModel deptModel = SDK.getORGAPI().getDepartmentById(keyId);// department
									if (deptModel != null) {
										keyValue.append(OutputWordUtil.specialCharTransfer(deptModel.getName())).append(",");
									}
								}
								if ("user".equals(type)) {
									UserModel userModel = SDK.getORGAPI().getUser(keyId);// user
									if (userModel != null) {
										String id = userModel.getUID();
										// A user entry marks the attribute key as involving the
										// current user when it names this user.
										if (id.equals(me.getUID())) {
											relation.add(dataAttribute.getString("key"));
										}
										keyValue.append(OutputWordUtil.specialCharTransfer(userModel.getUserName())).append(",");
									}
								}
								if ("role".equals(type)) {
									RoleModel roleModel = SDK.getORGAPI().getRoleById(keyId);// role
									if (roleModel != null) {
										if (roleIds.contains(roleModel.getId())) {
											relation.add(dataAttribute.getString("key"));
										}
										keyValue.append(OutputWordUtil.specialCharTransfer(roleModel.getName())).append(",");
									}
								}
							}
							if (keyValue.length() > 0) {
								// Drops the trailing comma of the joined names.
								values = keyValue.toString().substring(0, keyValue.length() - 1);
								if ("duty_r".equals(dataAttribute.getString("key"))) {
									flag = true;
									trObj.put("duty_r", values);// R/Responsibility 责任人
								} else if ("counselor_c".equals(dataAttribute.getString("key"))) {
									flag = true;
									trObj.put("counselor_c", values);// C/Counselor 参与人、审批人
								} else if ("approval_a".equals(dataAttribute.getString("key"))) {
									flag = true;
									trObj.put("approval_a", values);// A/Approval 审批人
								} else if ("notify_i".equals(dataAttribute.getString("key"))) {
									flag = true;
									trObj.put("notify_i", values);// I/Notify 知会人
								}
							}
						}
					}
					// Shapes with no names in any of the four RACI keys produce no row.
					if (!flag) {// 至少有一个 RACI 角色上有值
						continue;
					}
					trObj.put("id", repositoryId);
					trObj.put("name", name);
					trObj.put("shapeId", (String) shape.get("id"));
					trObj.put("shapeName", shape.get("text").toString());
					trObj.put("shapeDesc", OutputWordUtil.specialCharTransfer((String) dataAttributes.get("shapeDesc")));
					trObj.put("dutyUser", dutyUserName);
					trObj.put("relation", "");
					// relation lists the RACI keys that involve the user, comma-terminated, for
					// example "duty_r,notify_i,".
					StringBuilder sb = new StringBuilder();
					if(relation.contains("duty_r")) {
						sb.append("duty_r").append(",");
					}
					if(relation.contains("counselor_c")) {
						sb.append("counselor_c").append(",");
					}
					if(relation.contains("approval_a")) {
						sb.append("approval_a").append(",");
					}
					if(relation.contains("notify_i")) {
						sb.append("notify_i").append(",");
					}
					trObj.put("relation", sb.toString());
					data.add(trObj);
					index++;
					// The cap counts rows, not processes.
					if (index >= c) {
						break;
					}
				}
			}
		}
		result.put("data", data);
		return HtmlPageTemplate.merge("com.evvalio.apps.coe.pal.publisher", "publish.client.xpages.rcaimatrix.html", result);
		
	}
	/**
	 * All workspaces, with no state filter, and all companies with their i18n names, for
	 * selectors.
	 */
	public String getCoeWorkSpaceAndOrgInfo() {
		ResponseObject ro = ResponseObject.newOkResponse();
		JSONObject data = new JSONObject();
		{// 工作空间
			List<CoeWorkSpaceModel> workspaceList = CoeWorkSpaceDaoFactory.createCoeWorkSpace().getCoeWorkSpaceModelRecodesNoPage();
			JSONArray workspaces = new JSONArray();
			if (workspaceList != null && workspaceList.size() > 0) {
				for (CoeWorkSpaceModel workspace : workspaceList) {
					JSONObject obj = new JSONObject();
					obj.put("id", workspace.getUUId());
					obj.put("name", workspace.getWsName());
					workspaces.add(obj);
				}
			}
			data.put("workspaces", workspaces);
		}
		{// 公司
			List<CompanyModel> companyList = SDK.getORGAPI().getCompanys();
			JSONArray companys = new JSONArray();
			if (companyList != null && companyList.size() > 0) {
				for (CompanyModel company : companyList) {
					JSONObject obj = new JSONObject();
					obj.put("id", company.getId());
					obj.put("name", company.getNameI18N());
					companys.add(obj);
				}
			}
			data.put("companys", companys);
		}
		ro.put("data", data);
		return ro.toString();
	}
	/*
	 * 门户中打开流程，未指定taskId时默认取最近一次发布的taskId
	 */
	public String openPage(UserContext me, String uuid, String taskId) {
		PALRepositoryModel model = (PALRepositoryModel) PALRepositoryCache.getCache().get(uuid);
		if (model != null && "process".equals(model.getMethodCategory())) {// 流程
			if(UtilString.isEmpty(taskId)) {
				taskId = new PublishListHistory().getLastPublishTaskIdByModelId(uuid);// 获取最近一次发布的taskId
			}
		}
		return PALRepositoryQueryAPIManager.getInstance().getPublishPortalHtml(me, uuid, taskId);
	}
}
