/*
 * Builds the team-permission screens of a process workspace: a tree of networks, an HTML table of
 * the active teams in one network, a check of which workspace already holds a team's permission
 * rows, and the repository items granted to a team. It also filters link UUIDs by access checks
 * and by version type. Network and team data come from ASLP calls to the network app, sent with
 * the current session id, while team-to-resource rows come from TeamPermCache and repository
 * entries from PALRepositoryCache. Each public method is a standalone handler that returns a JSON
 * string or a merged HTML page. Hand-built markup goes through escapeHtml, with escapeJs applied
 * first to values that end up inside JavaScript string literals.
 */
package com.evvalio.apps.coe.pal.teamwork.web;

import com.evvalio.apps.coe.pal.cooperation.CoeCooperationAPIManager;
import com.evvalio.apps.coe.pal.pal.repository.PALRepositoryQueryAPIManager;
import com.evvalio.apps.coe.pal.pal.repository.cache.PALRepositoryCache;
import com.evvalio.apps.coe.pal.pal.repository.dao.PALRepository;
import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryModel;
import com.evvalio.apps.coe.pal.pal.repository.web.CoeProcessLevelWeb;
import com.evvalio.apps.coe.pal.pal.ws.dao.CoeWorkSpace;
import com.evvalio.apps.coe.pal.pal.ws.dao.CoeWorkSpaceDaoFactory;
import com.evvalio.apps.coe.pal.pal.ws.model.CoeWorkSpaceModel;
import com.evvalio.apps.coe.pal.teamwork.cache.TeamPermCache;
import com.evvalio.apps.coe.pal.teamwork.model.TeamPermModel;
import com.evvalio.apps.coe.pal.util.HighSecurityUtil;
import com.evvalio.apps.lifecycle.api.AppsAPIManager;
import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.commons.mvc.view.ActionWeb;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.i18n.I18nRes;
import com.evvalio.sdk.local.SDK;
import com.evvalio.sdk.local.api.AppAPI;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Request handler whose public methods return either a serialized ResponseObject, raw tree JSON,
 * or a page merged from an HTML template.
 */
public class TeamWorkManagerWeb extends ActionWeb {

    /**
     * Same context handed to the superclass; read for the session id sent with ASLP calls and
     * passed to the repository tree queries.
     */
    private UserContext _uc;

    public TeamWorkManagerWeb(UserContext userContext) {
        super(userContext);
        this._uc = userContext;
    }

    /**
     * Returns only an empty array unless the teamwork app is active and the current user is listed
     * among the workspace admins, so non-admins get no tree at all.
     */
    public String getNetworkList(String wsId) {
        // 网络层级第一层，返回流程团队
        JSONArray networkList = new JSONArray();
        boolean isActive = AppsAPIManager.getInstance().isActive("com.evvalio.apps.coe.teamwork");
        CoeWorkSpace wsDao = new CoeWorkSpace();
        CoeWorkSpaceModel wsModel = wsDao.getInstance(wsId);
        String uid = getContext().getUID();
        boolean isAdmin = false;
        if(wsModel.getWsAdmin()!=null){
            // Admin ids are compared exactly after splitting on commas: for "u1,u2" the user u2
            // matches, but a stored " u2" with a leading space would not.
            String[] wsAdmins = wsModel.getWsAdmin().split(",");
            for(String wsAdmin : wsAdmins){
                if(uid.equals(wsAdmin)){
                    isAdmin=true;
                    break;
                }
            }
        }
        if (isActive&&isAdmin) {
            JSONObject networkRoot = new JSONObject();
            // Every network node below gets pid "0", which nests the networks under this root in
            // the client tree.
            networkRoot.put("id", "0");
            networkRoot.put("name", "流程团队");
            networkRoot.put("open", true);
            networkRoot.put("icon", "../apps/com.evvalio.apps.coe.pal/img/teamwork.png");
            networkList.add(networkRoot);

            AppAPI appAPI = SDK.getAppAPI();
            String aslp = "aslp://com.evvalio.apps.network/queryAllNetwork";
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("sid", _uc.getSessionId());
            ResponseObject ro = appAPI.callASLP(appAPI.getAppContext("com.evvalio.apps.coe.pal"), aslp, params);
            // If the reply carries no data, only the root node is returned.
            if (ro.toJsonObject().get("data") != null) {
                // Re-parses the reply's JSON text to reach data.networks.
                JSONArray networks = JSONObject.parseObject(ro.toJsonObject().toString()).getJSONObject("data").getJSONArray("networks");
                JSONObject network;
                JSONObject object;
                for (int i = 0; i < networks.size(); i++) {
                    network = networks.getJSONObject(i);
                    object = new JSONObject();
                    object.put("id", network.getString("id"));
                    object.put("pid", "0");
                    object.put("name", network.getString("networkName"));
                    // An empty logo string leaves the icon key unset, so the client keeps its
                    // default icon for that node.
                    if (!"".equals(network.getString("networkLogo"))) {
                        object.put("icon", network.getString("networkLogo"));
                    }
                    object.put("title", network.getString("networkName"));
                    networkList.add(object);

                }
            }


        }
        ResponseObject responseObject = ResponseObject.newOkResponse(networkList.toString());
        return responseObject.toString();
    }

    /**
     * Renders one table row per active team of the network and merges the rows into the teamperm
     * page template for this workspace.
     */
    public String getNetworkTeamList(String wsId, String networkId) {
        // LinkedHashMap keeps the order the teams arrive in; a repeated id keeps its first
        // position but takes the later team object.
        Map<String, JSONObject> teamMap = new LinkedHashMap<String, JSONObject>();
        StringBuilder html = new StringBuilder();
        AppAPI appAPI = SDK.getAppAPI();
        Map<String, Object> params = new HashMap<String, Object>();

        String aslp = "aslp://com.evvalio.apps.network/queryTeamsByAppId";
        params.put("networkId", networkId);
        params.put("appId", "com.evvalio.apps.coe.teamwork");
        params.put("title", "流程团队");
        params.put("sid", _uc.getSessionId());

        ResponseObject ro = appAPI.callASLP(appAPI.getAppContext("com.evvalio.apps.coe.pal"), aslp, params);
        if (ro.toJsonObject().get("data") != null) {
            JSONArray teams = JSONObject.parseObject(ro.toJsonObject().toString()).getJSONObject("data").getJSONArray("teams");
            if (teams != null && teams.size() > 0) {
                JSONObject team;
                for (int i = 0; i < teams.size(); i++) {
                    team = teams.getJSONObject(i);
                    // Only teams whose teamStatus is "1" are kept.
                    if ("1".equals(team.getString("teamStatus"))) {
                        teamMap.put(team.getString("id"), team);
                    }
                }
            }
            // With data present but no active team, a no-content message page is returned instead
            // of the template. Without data, the template is still merged with an empty tbody.
            if (teamMap.size() == 0) {
                return SDK.getPortalAPI().getMessagePageOfNoContent(I18nRes.findValue("_bpm.platform","无数据"), null);
            }
            // Counts rendered rows so they alternate styles: rows 0, 2, 4 get the plain class and
            // rows 1, 3 get the odd-row class.
            int i = 0;
            for (Map.Entry<String, JSONObject> entry : teamMap.entrySet()) {
                JSONObject object = entry.getValue();
                // teamType
                String teamType = object.getString("teamType");
                // The icon file name is built from the raw type code; a type other than 1, 2 or 3
                // still gets an icon path but an empty label.
                String teamTypeIcon = "../apps/com.evvalio.apps.network/img/team/type_" + escapeHtml(teamType) + ".png";
                String teamTypeName = "";
                if ("1".equals(teamType)) {
                    teamTypeName = "公共";
                } else if ("2".equals(teamType)) {
                    teamTypeName = "私有";
                } else if ("3".equals(teamType)) {
                    teamTypeName = "私密";
                }
                // teamlogo
                String teamLogo = object.getString("teamLogo");
                // An empty logo falls back to the default team logo image.
                String teamLogoSrc = "".equals(teamLogo) ? "../apps/com.evvalio.apps.network/img/team/logo_2.png" : teamLogo;
                teamLogo = "<img style=\"width: 40px; margin: 10px 5px;\" src=\""+escapeHtml(teamLogoSrc)+"\">";
                // teamMembersNum
                int teamMembersNum = object.getInteger("memberAmount") == null ? 0 : object.getInteger("memberAmount");
                // teamManager
                String teamManager = escapeHtml(object.getString("teamManager"));
                // classType
                String classType = i % 2 == 0 ? "aws-grid-row" : "aws-grid-row aws-grid-oddRow";

                // 权限设置按钮
                String teamIdAttr = escapeHtml(object.getString("id"));
                // The id is escaped for a JavaScript string first and for HTML second, because it
                // sits in a single-quoted literal inside an onclick attribute. For example, a'b
                // becomes a\'b and then a\&#39;b. The browser decodes the attribute back to a\'b,
                // and the script then reads a'b.
                String teamIdArg = escapeHtml(escapeJs(object.getString("id")));
                String button = "<button type=\"button\" class=\"button\" onclick=\"setUpTeamPerm('"+teamIdArg+"')\" id=\"" + teamIdAttr + "\">权限设置</button>";
                // Chooses the button: with no permission rows it is the plain 权限设置 button; if the
                // first row belongs to this workspace it turns green; otherwise its label becomes
                // 已设置. Only the first row's workspace is compared.
                List<TeamPermModel> teamPerms = TeamPermCache.getPALListOfTeam(object.getString("id"));
                if (teamPerms != null&&teamPerms.size()>0) {
                    if(wsId.equals(teamPerms.get(0).getWsId())){
                        button = "<button type=\"button\" class=\"button green\" onclick=\"setUpTeamPerm('"+teamIdArg+"')\" id=\"" + teamIdAttr + "\">权限设置</button>";
                    }else{
                        button = "<button type=\"button\" class=\"button\" onclick=\"setUpTeamPerm('"+teamIdArg+"')\" id=\"" + teamIdAttr + "\">已设置</button>";
                    }
                }

                // Each row holds the logo, name, type and member count, creation time, last
                // activity, manager and the button. Text taken from the reply is escaped before it
                // goes in.
                html.append(""
                        + "<tr class=\"" + classType + "\">"
                        + "	<td class=\"width_35 aws-grid-cell\" style=\"height:100%; vertical-align: bottom;\">"
                        + "		<div class=\"width_35\">"
                        + "			<div style=\"display: inline-block; vertical-align: top; width: 50px;\">" + teamLogo + "</div>"
                        + "			<div class=\"team_div\" style=\"display: inline-block; margin-left:5px;\">"
                        + "				<div class=\"text-overflow\" style=\"width: 100%;\">"+escapeHtml(object.getString("teamName"))+"</div>"
                        + "				<div style=\"color: rgb(128, 128, 128);\"><img src=\"" + teamTypeIcon + "\">" + teamTypeName + "，成员 " + teamMembersNum + " 人</div>"
                        + "			</div>"
                        + "		</div>"
                        + "	</td>"
                        + "	<td class=\"width_15 aws-grid-cell\" style=\"height:100%; text-align:center; vertical-align: middle;\">"+escapeHtml(object.getString("createTime"))+"</td>"
                        + "	<td class=\"width_15 aws-grid-cell\" style=\"height:100%; text-align:center; vertical-align: middle;\">"+escapeHtml(object.getString("lastActive"))+"</td>"
                        + "	<td class=\"width_15 aws-grid-cell\" style=\"height:100%; text-align:left; vertical-align: middle;\"><div class=\"width_15 text-overflow\">" + teamManager + "</div></td>"
                        + "	<td class=\"width_20 aws-grid-cell operate\" style=\"height:100%; text-align:center; vertical-align: middle;\">"+button+"</td>"
                        + "</tr>");
                i++;
            }

        }
        Map<String, Object> macroLibraries = new HashMap<String, Object>();
        macroLibraries.put("sid", super.getContext().getSessionId());
        macroLibraries.put("wsId", wsId);
        // The builder object itself is handed to the template as the tbody value.
        macroLibraries.put("tbody", html);
        return HtmlPageTemplate.merge("com.evvalio.apps.coe.pal", "teamwork.processmodeling.teamperm.html", macroLibraries);
    }

    /**
     * Scans every cached permission row and collects the teams that have a row in a workspace
     * other than wsId. If teamId is among them, the reply is OK with the name of the workspace of
     * that team's first cached row. Otherwise it is an error reply, which covers teams with no
     * rows at all.
     */
    public String setUpTeamPerm(String wsId, String teamId) {
        Iterator<TeamPermModel> teamPerms = TeamPermCache.getCache().iterator();
        List<TeamPermModel> teamPermModelList = TeamPermCache.iteratorToList(teamPerms);
        Set<String> cannotUpdateIds = new HashSet<String>();
        if(teamPermModelList != null && teamPermModelList.size()>0){
            for(TeamPermModel teamPermModel : teamPermModelList){
                if(!wsId.equals(teamPermModel.getWsId())){
                    cannotUpdateIds.add(teamPermModel.getTeamId());
                }
            }
        }
        // Example: with rows (teamA, ws1) and (teamA, ws2) and wsId ws1, teamA is collected
        // because of ws2. The name returned then comes from whichever row getPALListOfTeam lists
        // first.
        if(cannotUpdateIds.contains(teamId)){
            List<TeamPermModel> teamPermModels = TeamPermCache.getPALListOfTeam(teamId);
            CoeWorkSpaceModel ws = CoeWorkSpaceDaoFactory.createCoeWorkSpace().getInstance(teamPermModels.get(0).getWsId());
            String wsName = ws.getWsName();
            ResponseObject ro = ResponseObject.newOkResponse(wsName);
            return ro.toString();
        }
        ResponseObject ro = ResponseObject.newErrResponse();
        return ro.toString();
    }

    /**
     * Returns the workspace's root tree together with what the team has been granted, so the
     * client can mark those nodes.
     */
    public String getTeamPerm(String teamId, String wsId) {
        JSONArray treeData = PALRepositoryQueryAPIManager.getInstance().getPalRepositoryTreeRootData(_uc, wsId, null, "isUsed");
        JSONArray ids = new JSONArray();
        JSONArray versionIds = new JSONArray();
        JSONObject names = new JSONObject();
        List<TeamPermModel> teamPerms = TeamPermCache.getPALListOfTeam(teamId);
        if (teamPerms != null && teamPerms.size() > 0) {
            for (TeamPermModel model : teamPerms) {
                // Every row's resource id counts as a version id and is added even if no in-use
                // entry is found, so ids and names can hold fewer items than versionIds.
                versionIds.add(model.getResourceId());
                // Looks up all entries of that version in the row's own workspace and keeps the
                // first one marked in use: its name goes under the version id and its entry id
                // goes into ids.
                List<PALRepositoryModel> list = PALRepositoryCache.getByVersionId(model.getWsId(), model.getResourceId());
                String name = "";
                for (PALRepositoryModel process : list) {
                    if (process.isUse()) {
                        name = process.getName();
                        names.put(model.getResourceId(), name);
                        ids.add(process.getId());
                        break;
                    }
                }
            }
        }
        ResponseObject ro = ResponseObject.newOkResponse();
        ro.put("treeData", treeData);
        ro.put("ids", ids);
        ro.put("versionIds", versionIds);
        ro.put("names", names);
        return ro.toString();
    }

    /**
     * Resolves each comma-separated link UUID to the repository entry of the requested type,
     * "used" or "published". The result can be limited to the versions behind the comma-separated
     * entry ids in filePerms.
     */
    public String getPalLinkPerm(String uuids, String modelType, String filePerms) {
        ResponseObject ro = ResponseObject.newOkResponse();
        JSONArray result = new JSONArray();
        // "-" means no version filter is applied.
        String filePermVersionIds = "-";
        if (filePerms != null && !"".equals(filePerms) && !"-".equals(filePerms)) {
            String[] filePermIds = filePerms.split(",");
            StringBuilder sb = new StringBuilder("");
            for (String filePermId : filePermIds) {
                PALRepositoryModel model = PALRepositoryCache.getCache().get(filePermId);
                // Entry ids missing from the cache are skipped; each one found adds its version id
                // followed by a comma.
                if (model != null) {
                    sb.append(model.getVersionId()).append(",");
                }
            }
            filePermVersionIds = sb.toString();
        }
        PALRepository dao = new PALRepository();
        if (uuids != null && !"".equals(uuids)) {
            String[] linkUUIDs = uuids.split(",");
            // 仅一个链接文件时，验证其高等级流程文件访问权限
            if(linkUUIDs.length==1){
                if(HighSecurityUtil.isON() && HighSecurityUtil.fileSecuritySwitch()){
                    CoeProcessLevelWeb web = new CoeProcessLevelWeb(_uc);
                    ResponseObject responseObject = web.checkFilePemission(linkUUIDs[0]);
                    if(responseObject.isErr()){
                        return responseObject.toString();
                    }
                }
                if (!CoeCooperationAPIManager.getInstance().hasRepositoryPermision(linkUUIDs[0])){
                    ro = ResponseObject.newErrResponse().msg("无文件访问权限！");
                    return ro.toString();
                }
            }

            for (String linkUUID : linkUUIDs) {
                // The high-security check and the cooperation permission check are run again for
                // each link, including the single-link case already checked above.
                if(HighSecurityUtil.isON() && HighSecurityUtil.fileSecuritySwitch()){
                    CoeProcessLevelWeb web = new CoeProcessLevelWeb(_uc);
                    ResponseObject responseObject = web.checkFilePemission(linkUUID);
                    if(responseObject.isErr()){
                        continue;
                    }
                }
                if (CoeCooperationAPIManager.getInstance().hasRepositoryPermision(linkUUID)) {
                    PALRepositoryModel model = PALRepositoryCache.getCache().get(linkUUID);
                    if (model != null) {
                        // && binds tighter than ||, so this reads (used and in use) or (published
                        // and published). Any other modelType always goes to the DAO lookup.
                        if ("used".equals(modelType) && model.isUse() || "published".equals(modelType) && model.isPublish()) {
                            // 当前版本已符合所需类型，保留该模型
                        } else {
                            // Replaces the cached entry with the one the DAO returns for the same
                            // version id and requested type.
                            model = dao.getUserOrPublishedVersionId(model.getVersionId(), modelType);
                        }
                        // A link is included when there is no filter, or when the resolved model's
                        // version id occurs in the comma-joined version list. Each result maps the
                        // requested linkUUID to the resolved entry id.
                        if ("-".equals(filePermVersionIds) || !"-".equals(filePermVersionIds) && filePermVersionIds.contains(model.getVersionId())) {
                            JSONObject object = new JSONObject();
                            object.put("linkUUID", linkUUID);
                            object.put("uuid", model.getId());
                            result.add(object);
                        }
                    }
                }
            }
        }
        ro.put("uuids", result);
        return ro.toString();
    }
    /**
     * Returns the in-use repository tree nodes under pid as raw JSON, without a ResponseObject
     * wrapper.
     */
    public String getRepositoryTreeData(String wsId,String pid){
        return PALRepositoryQueryAPIManager.getInstance().getUsedPalRepositoryTreeDataByPid(_uc, wsId, pid).toString();
    }

    /**
     * Replaces the five HTML-special characters with entities, so a value can go into element text
     * or into an attribute quoted either way. A null value is returned as null, and "<a>" becomes
     * "&lt;a&gt;".
     */
    private static String escapeHtml(String value) {
        if (value == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    private static String escapeJs(String value) {
        if (value == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '\\': sb.append("\\\\"); break;
                case '\'': sb.append("\\'"); break;
                case '"': sb.append("\\\""); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '<': sb.append("\\u003c"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
