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

public class ProcessPublishClientWeb extends AbstPortalSkins implements PortalSkinsInterface {
    private UserContext _uc;

    public ProcessPublishClientWeb() {
    }

    public ProcessPublishClientWeb(UserContext userContext) {
        _uc = userContext;
    }

    @Override
    public String getHomePage(UserContext uc) {
        this._uc = uc;
        AppAPI sdk = SDK.getAppAPI();
        if(sdk.getPropertyBooleanValue("com.evvalio.apps.coe.pal", "IS_RECORD_OP_LOG", false)) {
            CoEOpLogAPI.auditOkOp(uc, "PAL应用中心", "access", "访问" + SDK.getAppAPI().getAppContext("com.evvalio.apps.coe.pal.publisher").getName() + "应用模块");
        }
        // The v3 portal uses a separate model built by getHomePage2 and returns before any of the
        // tree building below runs.
        if(PublisherConf.PUBLISH_PORTAL_VERSION.equals("v3")) {
            Map<String, Object> macroLibraries = this.getHomePage2(uc);
            return HtmlPageTemplate.merge("com.evvalio.apps.coe.pal.publisher",
                    "publish.client.sso.home2.html", macroLibraries);
        }
        AppAPI appApi = SDK.getAppAPI();
        //获取工作区工作流树(工作区循环展示)
        JSONArray wsTree = new JSONArray();
        String isIntegrationAWSUser = appApi.getProperty("com.evvalio.apps.coe.pal.publisher",
                "isIntegrationAWSUser");
        String roleId = "";
        // Only the exact string "false" switches to role "0"; a missing property (null) or any
        // other value uses the user's own role, so getRoleModel() must then be non-null.
        if("false".equals(isIntegrationAWSUser)) {
            roleId = "0";
        }
        else {
            roleId = uc.getRoleModel().getId();
        }
        String emptyMessage = "";

        PALRepository dao = new PALRepository();
        //获取所有有权限的工作区
        List<Map<String, String>> allWsList = dao.getWorkSpaceListByPublishRole(roleId, false);
        // The first query ignores publish state. It is used only to tell "no access at all" apart
        // from "access but nothing published"; later checks overwrite this message when they
        // apply.
        if(allWsList == null || allWsList.size() == 0) {
            emptyMessage = "未分配资产库访问权限";
        }
        //获取所有有权限且已发布的工作区
        List<Map<String, String>> wsList = dao.getWorkSpaceListByPublishRole(roleId, true);
        StringBuilder wsIds = new StringBuilder("");//所有工作区id集合
        StringBuilder modelIds = new StringBuilder("");//所有流程id集合

        JSONArray repositoryList = new JSONArray();
        if(wsList != null && wsList.size() > 0)
        {
            int i = 0;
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
                // i counts only active workspaces, so the first active one is opened even when
                // inactive ones come before it in the list.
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
            // Inactive workspaces are collected in a separate list and removed after the loop,
            // because removing from wsList while iterating it with for-each would throw
            // ConcurrentModificationException.
            wsList.removeAll(removeList);

            //若有有效工作区
            if(wsList.size() > 0)
            {
                ProcessPublishWeb web = new ProcessPublishWeb(uc);
                for (Map<String, String> ws : wsList)
                {
                    //有效工作区
                    List<PALRepositoryModel> repositoryModelList =
                            dao.getRepositoryListByPublishRole(roleId, ws.get("wsId"));
                    repositoryList.addAll(web.getRepositoryTree(repositoryModelList, ws.get("wsId"), true,
                            false, false, null, false));
                }
            }
            else
            {
                // All published workspaces were inactive, so no repository tree is built and the
                // page shows that the library is disabled.
                emptyMessage = "资产库被停用";
            }
        }
        else
        {
            // Reached when the published-workspace list is null or empty. This replaces the "no
            // permission" message set earlier, so with no permission at all the page still shows
            // this text.
            emptyMessage = "可访问流程未发布";
        }

        if(repositoryList != null && repositoryList.size() > 0) {
            wsTree.addAll(repositoryList);
            for (int i = 0; i < repositoryList.size(); i++) {
                String versionId = "";
                // A tree node that carries a versionId is keyed by it; any other node falls back
                // to its own id, so modelIds holds one id per node either way.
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
        fotter = fotter == null ? "" : fotter;
        String title = PublisherConf.getTitle();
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
        macroLibraries.put("wsTree", wsTree);

        // wsList has had inactive workspaces removed by now, so the default workspace is the first
        // active one, or "" when none is left or the list is null.
        macroLibraries.put("wsId", (wsList != null && wsList.size() != 0) ? wsList.get(0).get("wsId") : "");
        macroLibraries.put("wsName", (wsList != null && wsList.size() != 0) ? wsList.get(0).get("wsName") : "");
        macroLibraries.put("dockDisplay", dockDisplay.toString());
        // Cuts an over-long footer to 39 characters, not 40: a 45-character footer renders as
        // characters 0 to 38. Null was already mapped to "" above, so length() cannot fail here.
        macroLibraries.put("fotter", fotter.length() > 40 ? fotter.substring(0, 39) : fotter);
        // Same one-short cut as the footer: a title over 20 characters becomes its first 19. No
        // null check is done on the title, so a null title throws here.
        macroLibraries.put("title", title.length() > 20 ? title.substring(0, 19) : title);

        macroLibraries.put("isComment", isComment);
        macroLibraries.put("isViewHistory", isViewHistory);
        macroLibraries.put("isViewAttribute", isViewAttribute);
        macroLibraries.put("isPrint", isPrint);

        macroLibraries.put("userName", uc.getUserName());
        macroLibraries.put("userPhoto", SDK.getPortalAPI().getUserPhoto(uc, uc.getUID()));

        macroLibraries.put("emptyMessage", emptyMessage);

        // The entry into the modelling side is shown only when the user may access CoE and the
        // high-security check also allows that UID.
        macroLibraries.put("entryCoEView", (isCoEUser && HighSecurityUtil.allow3PLoginPal(uc.getUID())) ? "" : "display: none;");
        // The settings entry is shown only to the user whose UID is exactly "admin"; the match is
        // case-sensitive.
        macroLibraries.put("settingView", uc.getUID().equals("admin") ? "" : "display: none;");
        macroLibraries.put("appId", "com.evvalio.apps.coe.pal.publisher");
        String wsIdsStr = wsIds.toString();
        // Drops the trailing comma that each appended id leaves, e.g. "a,b," becomes "a,b". With
        // no active workspace the builder is empty and "" is passed through.
        macroLibraries.put("wsIds", wsIdsStr.contains(",") ? wsIdsStr.substring(0, wsIdsStr.lastIndexOf(",")) : wsIdsStr);

        String modelIdsStr = modelIds.toString();
        // Same trailing-comma trim for the model ids, e.g. "v1,v2," becomes "v1,v2"; an empty list
        // yields "".
        macroLibraries.put("modelIds", modelIdsStr.contains(",") ? modelIdsStr.substring(0, modelIdsStr.lastIndexOf(",")) : modelIdsStr);

        AppContext relationSearchAppContext = AppsAPIManager.getInstance().getAppContext("com.evvalio.apps.coe.pal.relationsearch");
        // The id is the app id with dots replaced by underscores. It is set even when the relation
        // search app is absent; only the icon, name and visibility depend on it being installed
        // and active.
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

        if(PublisherConf.PUBLISH_PORTAL_VERSION.equals("v1")) {
            return HtmlPageTemplate.merge("com.evvalio.apps.coe.pal.publisher",
                    "publish.client.sso.home.html", macroLibraries);
        }
        else if(PublisherConf.PUBLISH_PORTAL_VERSION.equals("v2")) {
            return HtmlPageTemplate.merge("com.evvalio.apps.coe.pal.publisher",
                    "publish.client.sso.home1.html", macroLibraries);
        }

        // Returns null for any PUBLISH_PORTAL_VERSION other than v1, v2 or v3.
        return null;
    }

    /**
     * Builds the template model for the v3 portal. Unlike the v1/v2 page, wsTree here is always
     * empty, and workspaces are sent as a flat "ws" list.
     */
    public Map<String, Object> getHomePage2(UserContext uc) {
        Map<String, Object> macroLibraries = new HashMap<String, Object>();
        AppAPI appApi = SDK.getAppAPI();
        //获取工作区工作流树(工作区循环展示)
        JSONArray wsTree = new JSONArray();

        String isIntegrationAWSUser = appApi.getProperty("com.evvalio.apps.coe.pal.publisher",
                "isIntegrationAWSUser");
        String roleId = "";
        // Same role rule as in getHomePage: only an exact "false" property value selects role "0".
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
            // Each workspace becomes an entry with id, text and initDisplay "0"; a null or empty
            // result leaves "ws" as an empty array.
            for(int i = 0; i < wsList.size(); i ++) {
                JSONObject object = new JSONObject();
                object.put("id", wsList.get(i).get("wsId"));
                object.put("text", wsList.get(i).get("wsName"));
                object.put("initDisplay", "0");
                ws.add(object);
            }
        }
        macroLibraries.put("ws", ws);
        macroLibraries.put("palAdmin", new CoeUser().isCoEManager(uc.getUID()));

        JSONObject object = getLogoImgPath(uc);
        // getLogoImgPath must return a non-null object, because its "src" and "name" are read
        // without a check.
        macroLibraries.put("logoImgPath", object.getString("src"));
        macroLibraries.put("logoImgName", object.getString("name"));
        macroLibraries.put("xpagesId", PublisherConf.XPAGES_ID);
        macroLibraries.put("portalTabs", PublisherConf.PORTAL_TABS);

        return macroLibraries;
    }

    /**
     * Uses the UserContext stored in _uc, so the instance must have been built with a context or
     * had getHomePage called first. The no-argument constructor leaves _uc null, and this method
     * would throw.
     */
    public String getClientMain(String wsId) {
        JSONArray result = search("", null, null, null);
        JSONArray plrdArray = new JSONArray();
        JSONArray plrpArray = new JSONArray();
        PALRepository dao = new PALRepository();
        List<Map<String, String>> plrds = dao.searchRepositoryPlrdByPublisherPortal(_uc.getRoleModel().getId());
        for(Map<String, String> plrd : plrds) {
            // Rows that are null, have no "id", or have an empty id are skipped. A present key
            // mapped to null would throw on equals.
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
     * Wraps the search result in an OK response object and returns it as a JSON string, not an
     * HTML page.
     */
    public String searchInClientMain(String modelIds, String filter, String order,String name) {
        JSONArray result = search(modelIds, filter, order, name);
        ResponseObject ro = ResponseObject.newOkResponse();
        ro.put("result", result);
        return ro.toString();
    }

}
