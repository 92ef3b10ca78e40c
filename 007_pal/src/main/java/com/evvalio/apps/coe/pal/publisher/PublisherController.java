/*
 * Maps named server actions for the process publishing feature to handler calls and returns each
 * handler's string result unchanged. Most actions build a new ProcessPublishWeb or
 * ProcessPublishClientWeb from the caller's UserContext and call it at once, so no state carries
 * from one request to the next. A few actions skip those handlers: session issue, logout and
 * password change use session and portal APIs, and the security-mode, publish-file and
 * output-preview actions call the PALRepositoryQueryAPIManager singleton. List actions come in two
 * forms: older ones take start and size as text and parse it, while newer ones take ints plus
 * search text.
 */
package com.evvalio.apps.coe.pal.publisher;

import com.evvalio.apps.coe.pal.pal.repository.PALRepositoryQueryAPIManager;
import com.evvalio.apps.coe.pal.publisher.client.web.ProcessPublishClientWeb;
import com.evvalio.apps.coe.pal.publisher.client.web.ProcessPublishWeb;
import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.commons.session.SessionImpl;
import com.evvalio.bpms.commons.session.model.SessionModel;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.bind.annotation.Controller;
import com.evvalio.bpms.server.bind.annotation.Mapping;
import com.evvalio.bpms.server.conf.server.AWSServerConf;
import com.evvalio.sdk.local.SDK;
import com.evvalio.sdk.local.api.PortalAPI;

import java.util.HashMap;

@Controller
public class PublisherController {

    /**
     * Builds the page for starting a new publish, scoped to the given team and workspace.
     */
    @Mapping("com.evvalio.apps.coe.pal.publisher_home")
    public String publisherHome(UserContext me, String teamId, String wsid) {
        ProcessPublishWeb web = new ProcessPublishWeb(me);
        return web.processPublishNewPage(teamId, wsid);

    }

    /**
     * Returns null unless both start and size are given. For example, start "0" and size "20" call
     * the handler with (0, 20), while start "0" with no size returns null. Text that is not
     * numeric makes Integer.parseInt throw NumberFormatException, and this method does not catch
     * it.
     */
    @Mapping("com.evvalio.apps.coe.pal.publisher_tasklist")
    public String getTaskInstanceList(UserContext me, String start, String size) {
        ProcessPublishWeb web = new ProcessPublishWeb(me);
        int startNum = 0;
        int sizeNum = 0;
        if (start != null) {
            // start is parsed before size is checked, so a malformed start fails even when size is
            // missing.
            startNum = Integer.parseInt(start);
            if (size != null) {
                sizeNum = Integer.parseInt(size);
                return web.getTaskInstanceList(startNum, sizeNum);
            }

        }
        return null;
    }
    
    /**
     * Takes ints and a search string and passes them straight to the handler, with none of the
     * null checks used by the text-based list actions.
     */
    @Mapping("com.evvalio.apps.coe.pal.publisher_new_taskList_handle")
    public String getNewTaskInstanceList(UserContext me,int start,int size,String search){
        ProcessPublishWeb web = new ProcessPublishWeb(me);
        return web.getNewTaskInstanceList(start, size, search);
    }
    
    /**
     * Takes the same arguments as the handle variant but calls the handler's ForRead method.
     */
    @Mapping("com.evvalio.apps.coe.pal.publisher_new_taskList_read")
    public String getNewTaskInstanceListForRead(UserContext me,int start,int size,String search){
        ProcessPublishWeb web = new ProcessPublishWeb(me);
        return web.getNewTaskInstanceListForRead(start, size, search);
    }

    /**
     * Parses start and size the same way as the task list: both must be present, or the result is
     * null.
     */
    @Mapping("com.evvalio.apps.coe.pal.publisher_historytasklist")
    public String getHistoryTaskInstanceList(UserContext me, String start, String size) {
        ProcessPublishWeb web = new ProcessPublishWeb(me);
        int startNum = 0;
        int sizeNum = 0;
        if (start != null) {
            startNum = Integer.parseInt(start);
            if (size != null) {
                sizeNum = Integer.parseInt(size);
                return web.getHistoryTaskInstanceList(startNum, sizeNum);
            }
        }
        return null;
    }
    
    /**
     * History counterpart of the newer task list. It takes int paging and search text and passes
     * them through unchanged.
     */
    @Mapping("com.evvalio.apps.coe.pal.publisher_new_historyTaskList_handled")
    public String getNewHistoryTaskInstanceList(UserContext me, int start, int size,String search){
        ProcessPublishWeb web = new ProcessPublishWeb(me);
        return web.getNewHistoryTaskInstanceList(start,size,search);
    }
    
    /**
     * Read-side history list. It has the same arguments as the handled variant and calls the
     * handler's ForRead method.
     */
    @Mapping("com.evvalio.apps.coe.pal.publisher_new_historyTaskList_read")
    public String getNewHistoryTaskInstanceListForRead(UserContext me, int start, int size,String search){
        ProcessPublishWeb web = new ProcessPublishWeb(me);
        return web.getNewHistoryTaskInstanceListForRead(start,size,search);
    }
    
    /**
     * The parsed start value becomes the handler's first argument, held here in pageNum. A missing
     * start or size gives null.
     */
    @Mapping("com.evvalio.apps.coe.pal.publisher_processlist")
    public String getProcessInstanceList(UserContext me, String start, String size) {
        ProcessPublishWeb web = new ProcessPublishWeb(me);
        int pageNum = 0;
        int sizeNum = 0 ;
        if (start != null) {
            pageNum = Integer.parseInt(start);
            if (size != null) {
                sizeNum = Integer.parseInt(size);
                return web.getProcessInstanceList(pageNum, sizeNum);
            }

        }
        return null;

    }
    
    /**
     * The UserContext goes to the handler twice, once to its constructor and once as the method
     * argument.
     */
    @Mapping("com.evvalio.apps.coe.pal.publisher_processlist_page")
    public String getNewProcessInstanceListPage(UserContext me){
        ProcessPublishWeb web = new ProcessPublishWeb(me);
        return web.getNewProcessInstanceListPage(me);
    }
    
    
    /**
     * Newer process list with int paging and search text. There is no page-size check here.
     */
    @Mapping("com.evvalio.apps.coe.pal.publisher_processlist_new")
    public String getNewProcessInstanceList(UserContext me,int start,int size,String search){
        ProcessPublishWeb web = new ProcessPublishWeb(me);
        return web.getNewProcessInstanceList(start,size,search);
    }
    
    /**
     * Sends an urge message about one process instance. The caller's context is passed again so
     * the handler can use it.
     */
    @Mapping("com.evvalio.apps.coe.pal.publisher_urge")
    public String sendMessageUrge(UserContext me, String processInstId){
        ProcessPublishWeb web = new ProcessPublishWeb(me);
        return web.sendMessageUrge(me,processInstId);
    }

    /**
     * Saves a new publish instance from its title, team id, team name and workspace id.
     */
    @Mapping("com.evvalio.apps.coe.pal.publisher_save")
    public String savePublishInstance(UserContext me, String title, String teamId, String teamName, String wsId) {
        ProcessPublishWeb web = new ProcessPublishWeb(me);
        return web.savePublishInstance(title, teamId, teamName, wsId);
    }

    /**
     * Opens a process instance and task instance for handling. openState is passed through
     * untouched.
     */
    @Mapping("com.evvalio.apps.coe.pal.publisher_handle")
    public String toPublishInstanceHandle(UserContext me, String processInstId, String taskInstId, String openState) {
        ProcessPublishWeb web = new ProcessPublishWeb(me);
        return web.toPublishInstanceHandle(processInstId, taskInstId, openState);
    }

    /**
     * processInstIds arrives as a single string. Any splitting into separate ids is done by the
     * handler.
     */
    @Mapping("com.evvalio.apps.coe.pal.publisher_remove")
    public String removeProcessInstance(UserContext me, String processInstIds) {
        ProcessPublishWeb web = new ProcessPublishWeb(me);
        return web.removeProcessInstance(processInstIds);

    }

    /**
     * Lists repositories not yet published for the team and workspace.
     */
    @Mapping("com.evvalio.apps.coe.pal.publisher_handle_notpublished")
    public String getNotPublishedRepositorys(UserContext me, String teamId, String wsId) {
        ProcessPublishWeb web = new ProcessPublishWeb(me);
        return web.getNotPublishedRepositorys(teamId, wsId);
    }

    /**
     * Narrows the unpublished query to the versions of one resource, given by resourceId.
     */
    @Mapping("com.evvalio.apps.coe.pal.publisher_handle_notpublishedversion")
    public String getNotPublishedVersionRepositorys(UserContext me, String teamId, String wsId, String resourceId) {
        ProcessPublishWeb web = new ProcessPublishWeb(me);
        return web.getNotPublishedVersionRepositorys(teamId, wsId, resourceId);
    }

    /**
     * Lists repositories already published for the team and workspace.
     */
    @Mapping("com.evvalio.apps.coe.pal.publisher_handle_published")
    public String getPublishedRepositorys(UserContext me, String teamId, String wsId) {
        ProcessPublishWeb web = new ProcessPublishWeb(me);
        return web.getPublishedRepositorys(teamId, wsId);
    }

    /**
     * Its body matches the SSO home action: both return ProcessPublishClientWeb.getHomePage for
     * the caller.
     */
    @Mapping("com.evvalio.apps.coe.pal.publisher_client_home")
    public String publishClientHome(UserContext me) {
        ProcessPublishClientWeb web = new ProcessPublishClientWeb(me);
        return web.getHomePage(me);
    }

    /**
     * Builds tree data for a role within a workspace. The workspace name is passed along with its
     * id.
     */
    @Mapping("com.evvalio.apps.coe.pal.publisher_client_treedata")
    public String getTreeData(UserContext me, String roleId, String wsId, String wsName) {
        ProcessPublishWeb web = new ProcessPublishWeb(me);
        return web.getTreeData(roleId, wsId, wsName);
    }

    /**
     * The handler takes repositoryId first and wsId second, the reverse of this method's parameter
     * order.
     */
    @Mapping("com.evvalio.apps.coe.pal.publisher_client_history")
    public String getPublishHistoryList(UserContext me, String wsId, String repositoryId) {
        ProcessPublishWeb web = new ProcessPublishWeb(me);
        return web.getPublishHistoryList(repositoryId, wsId);
    }

    /**
     * Uses ProcessPublishWeb.getClientMain with no workspace. The SSO variant uses the client
     * handler and passes a wsId.
     */
    @Mapping("com.evvalio.apps.coe.pal.publisher_client_main")
    public String publishClientMain(UserContext me) {
        ProcessPublishWeb web = new ProcessPublishWeb(me);
        return web.getClientMain();
    }

    /**
     * Passes the time value through as text, and the handler uses it to fetch more publish
     * history.
     */
    @Mapping("com.evvalio.apps.coe.pal.publisher_client_main_more")
    public String getMorePublishHistory(UserContext me, String time) {
        ProcessPublishWeb web = new ProcessPublishWeb(me);
        return web.getMorePublishHistory(time);
    }

    /**
     * Searches published repositories by the given name text.
     */
    @Mapping("com.evvalio.apps.coe.pal.publisher_client_search")
    public String searchPublishPALRepository(UserContext me, String name) {
        ProcessPublishWeb web = new ProcessPublishWeb(me);
        return web.searchPublishPALRepository(name);
    }

    /**
     * Updates the view count recorded for one repository.
     */
    @Mapping("com.evvalio.apps.coe.pal.publisher_client_update_viewcount")
    public String updateViewCount(UserContext me, String repositoryId) {
        ProcessPublishWeb web = new ProcessPublishWeb(me);
        return web.updateViewCount(repositoryId);
    }

    /**
     * Its body matches the non-SSO client home action.
     */
    @Mapping("com.evvalio.apps.coe.pal.publisher_client_sso")
    public String publishClientHomeSSO(UserContext me) {
        ProcessPublishClientWeb web = new ProcessPublishClientWeb(me);
        return web.getHomePage(me);
    }

    /**
     * Client main page for one workspace, built by ProcessPublishClientWeb.
     */
    @Mapping("com.evvalio.apps.coe.pal.publisher_client_sso_main")
    public String publishClientMainSSO(UserContext me, String wsId) {
        ProcessPublishClientWeb web = new ProcessPublishClientWeb(me);
        return web.getClientMain(wsId);
    }

    /**
     * Passes palIds, filter, order and name to the client handler's search, all unchanged and all
     * as text.
     */
    @Mapping("com.evvalio.apps.coe.pal.publisher_client_sso_search")
    public String publishClientMainSSOSearch(UserContext me, String palIds, String filter, String order, String name) {
        ProcessPublishClientWeb web = new ProcessPublishClientWeb(me);
        return web.searchInClientMain(palIds, filter, order, name);
    }

    @SuppressWarnings("static-access")
    @Mapping("com.evvalio.apps.coe.pal.publisher_client_sso_coe")
    public String getCoESesstionId(UserContext me) {
        ResponseObject response = ResponseObject.newOkResponse();
        String uid = me.getUID();
        SessionModel sessionModel = null;
        // A new session is registered only when validateSession returns 1. In that case the uid,
        // client IP, language and device type are taken from the current context.
        if (me.validateSession() == 1) {
            // The idle timeout for the new session comes from the main server configuration.
            SessionImpl mySession = new SessionImpl(AWSServerConf.getMainServerSessionIdleTime());
            sessionModel = mySession.registerSession("C", uid, me.getClientIP(), me.getLanguage(), me.getDeviceType(),
                    true, null);
        }
        response.put("sid", sessionModel.getSessionId());
        return response.toString();

    }

    @Mapping("com.evvalio.apps.coe.pal.publisher_client_sso_logout")
    public String logout(UserContext me) {
        String sid = me.getSessionId();
        final PortalAPI portalApi = SDK.getPortalAPI();
        portalApi.closeSession(sid);
        // Merges the logout template from the portal app with an empty parameter map, so no
        // placeholders are filled.
        return HtmlPageTemplate.merge("_bpm.portal", "client.user.sys.logout.htm", new HashMap<String, String>());

    }

    @Mapping("com.evvalio.apps.coe.pal.publisher_client_sso_pwd")
    public String modifyPassword(UserContext me, String oldPassword, String password) {
        final PortalAPI portalApi = SDK.getPortalAPI();
        return portalApi.changePasswd(me, oldPassword, password);
    }

    @Mapping("com.evvalio.apps.coe.pal.publisher_client_sso_setting_data")
    public String getSettingParams(UserContext me) {
        ProcessPublishClientWeb web = new ProcessPublishClientWeb(me);
        return web.getSettingData();

    }

    /**
     * Every setting, including the yes/no flags, arrives as a string and goes to the client
     * handler unchanged. The parameter name fotter is used as it stands.
     */
    @Mapping("com.evvalio.apps.coe.pal.publisher_client_sso_setting")
    public String setting(UserContext me, String title, String fotter, String isComment, String isPrint,
            String isViewAttribute, String isViewHistory) {
        ProcessPublishClientWeb web = new ProcessPublishClientWeb(me);
        return web.setting(title, fotter, isComment, isPrint, isViewAttribute, isViewHistory);
    }

    /**
     * start and type stay text here and are interpreted by the client handler.
     */
    @Mapping("com.evvalio.apps.coe.pal.publisher_client_sso_publish_list")
    public String getPublishList(UserContext me, String start, String type) {
        ProcessPublishClientWeb web = new ProcessPublishClientWeb(me);
        return web.getPublishList(start, type);
    }

    /**
     * Returns tree data covering organizations and workspaces.
     */
    @Mapping("com.evvalio.apps.coe.pal.publisher_client_sso_org_ws_treedata")
    public String getOrgWsTreeData(UserContext me) {
        ProcessPublishClientWeb web = new ProcessPublishClientWeb(me);
        return web.getOrgWsTreeData();
    }

    /**
     * Returns the organization relation page.
     */
    @Mapping("com.evvalio.apps.coe.pal.publisher_client_sso_org_relation_page")
    public String toOrgRelationPage(UserContext me) {
        ProcessPublishClientWeb web = new ProcessPublishClientWeb(me);
        return web.toOrgRelationPage();
    }

    /**
     * Calls the handler's toOrgRelationModelPage, whose name differs from this method's.
     */
    @Mapping("com.evvalio.apps.coe.pal.publisher_client_sso_org_relation_main_page")
    public String toOrgRelationMainPage(UserContext me) {
        ProcessPublishClientWeb web = new ProcessPublishClientWeb(me);
        return web.toOrgRelationModelPage();
    }

    /**
     * Looks up models related to an organization model. modelIds is passed as one string.
     */
    @Mapping("com.evvalio.apps.coe.pal.publisher_client_sso_org_relation_data")
    public String getOrgRelativeModel(UserContext me, String orgModelId, String modelIds) {
        ProcessPublishClientWeb web = new ProcessPublishClientWeb(me);
        return web.getOrgRelativeModel(orgModelId, modelIds);
    }

    /**
     * Opens a process file. The caller's context, workspace, file, team, process instance and type
     * are all passed through.
     */
    @Mapping("com.evvalio.apps.coe.pal.publisher_openProcess")
    public String openProcess(UserContext me, String wsId, String fileId, String teamId, String processInstId,
            String type) {
        ProcessPublishWeb web = new ProcessPublishWeb(me);
        return web.openProcess(me, wsId, fileId, teamId, processInstId, type);
    }


    /**
     * Passes all fifteen text fields to the handler in the same order they arrive. If a field is
     * added or moved, both signatures must change together.
     */
    @Mapping("com.evvalio.apps.coe.pal.publisher_savebefore")
    public String savebefore(UserContext me, String ProFile_N, String ProFile_NId, String processInstId,
            String ProFile_c, String ProFile_CId, String ChangeDFileNameNew, String AfterChange_CId, String ProFile_s,
            String ProFile_SId,String PublishDesc,String StopDesc,String ChangeDesc,String N_taskId,String C_taskId,String S_taskId) {
        ProcessPublishWeb web = new ProcessPublishWeb(me);
        return web.savebefore(ProFile_N, ProFile_NId, processInstId, ProFile_c, ProFile_CId, ChangeDFileNameNew,
                AfterChange_CId, ProFile_s, ProFile_SId, PublishDesc, StopDesc, ChangeDesc, N_taskId, C_taskId, S_taskId);
    }

    /**
     * Passes the process instance id straight to the handler's selectcns.
     */
    @Mapping("com.evvalio.apps.coe.pal.publisher_selectcns")
    public String selectcns(UserContext me,String processInstId){
        ProcessPublishWeb web = new ProcessPublishWeb(me);
        return web.selectcns(processInstId);
    }

    /**
     * Builds a report preview for a process instance. The context and the preview type are passed
     * along.
     */
    @Mapping("com.evvalio.apps.coe.pal.publisher_ReportPreview")
    public String ReportPreview(UserContext me,String processInstId,String type){
        ProcessPublishWeb web = new ProcessPublishWeb(me);
        return web.ReportPreview(me,processInstId,type);
    }

    /**
     * Runs a tree query in a workspace. scope, queryType and autoContent are passed as text.
     */
    @Mapping("com.evvalio.apps.coe.pal.publisher_tree_query")
    public String treeQuery(UserContext me, String wsId,String scope,String queryType,String autoContent) {
        ProcessPublishWeb web = new ProcessPublishWeb(me);
        return web.treeQuery(me, wsId,scope,queryType,autoContent);
    }
    
    /**
     * Fetches publish data for a process instance within a workspace.
     */
    @Mapping("com.evvalio.apps.coe.pal.publisher_data_query")
    public String getPublisherData(UserContext me,String processInstId,String wsId){
        ProcessPublishWeb web = new ProcessPublishWeb(me);
        return web.getPublisherData(processInstId, wsId);
        
    }
    
    @Mapping("com.evvalio.apps.coe.pal.publisher_high_security_mode_query")
    public String querySecutiryMode(){
        ResponseObject ro = ResponseObject.newOkResponse();
        boolean mode = PALRepositoryQueryAPIManager.getInstance().isSecurityMode();
        ro.put("isHighSecurity", mode);
        return ro.toString();
    }
    
    @Mapping("com.evvalio.apps.coe.pal.publisher_publish_file_open")
    public String openPublishFilePage(UserContext me,String uuid,String taskId){
        return PALRepositoryQueryAPIManager.getInstance().getPublishPortalHtml(me, uuid,taskId,false);
    }
    
    @Mapping("com.evvalio.apps.coe.pal.publisher_publish_output_file_open")
    public String openPublishOutputFile(UserContext me,String taskId){
        return PALRepositoryQueryAPIManager.getInstance().outputReportPreview(me, taskId);
    }
    
    
    @Mapping("com.evvalio.apps.coe.pal.publisher_publish_tree_data_query")
    public String queryPublishTreeData(UserContext me, String type, String wsId, String teamId,boolean flag,String pid){
        ProcessPublishWeb web = new ProcessPublishWeb(me);
        return web.queryPublishTreeData(type, wsId, teamId,flag,pid);
    }
    
    
    @Mapping("com.evvalio.apps.coe.pal.publisher_publish_tree_data_query_search")
    public String queryPublishTreeSearchByName(UserContext me,String wsId,String teamId){
        ProcessPublishWeb web = new ProcessPublishWeb(me);
        return web.getTreeDataForSearchByName(wsId, teamId);
    }
    
    @Mapping("com.evvalio.apps.coe.pal.publisher_output_pr_report_create")
    public String createOutputPrReport(UserContext me, String uuid, String teamId,String wsId){
        ProcessPublishWeb web = new ProcessPublishWeb(me);
        return web.createOutputPrReport(uuid, wsId, teamId);
    }
    
    @Mapping("com.evvalio.apps.coe.pal.publisher_not_publish_version_query")
    public String queryNotPublishVersion(UserContext me,String uuid, String teamId,String wsId){
        ProcessPublishWeb web = new ProcessPublishWeb(me);
        return web.queryNotPublishVersion(uuid, wsId, teamId);
    }
    
    @Mapping("com.evvalio.apps.coe.pal.publisher_output_pr_report_query")
    public String queryOutputReport(UserContext me,String uuid, String teamId,String wsId){
        ProcessPublishWeb web = new ProcessPublishWeb(me);
        return web.queryOutputReport(uuid, wsId, teamId);
    }
    
    @Mapping("com.evvalio.apps.coe.pal.publisher_save_before")
    public String saveFormPublishSubData(UserContext me,String data,String teamId,String wsId,String processInstId){
        ProcessPublishWeb web = new ProcessPublishWeb(me);
        return web.saveFormPublishSubData(data, teamId, wsId,processInstId);
    }
    
    @Mapping("com.evvalio.apps.coe.pal.publisher_batch_data_query")
    public String getPublishBatchData(UserContext me,String processInstId,String wsId){
        ProcessPublishWeb web = new ProcessPublishWeb(me);
        return web.getPublisherBatchData(processInstId, wsId);
    }
    
    @Mapping("com.evvalio.apps.coe.pal.publisher_output_pr_reports_create")
    public String createOutputPrReports(UserContext me, String uuids, String teamId,String wsId) {
        ProcessPublishWeb web = new ProcessPublishWeb(me);
        return web.createOutputPrReports(wsId, teamId, uuids);
    }
    
    @Mapping("com.evvalio.apps.coe.pal.publisher_versions_query_output_pr_reports_create")
    public String queryVersionsAndCreateOputputPrReports(UserContext me, String data, String teamId,String wsId,String createTime) {
        ProcessPublishWeb web = new ProcessPublishWeb(me);
        return web.queryVersionsAndCreateOputputPrReports(wsId, teamId, data,createTime);
    }
    
    @Mapping("com.evvalio.apps.coe.pal.publisher_batch_output_pr_report_query")
    public String queryBatchOutputReport(UserContext me,String uuids, String teamId,String wsId){
        ProcessPublishWeb web = new ProcessPublishWeb(me);
        return web.queryBatchOutputReport(uuids, wsId, teamId);
    }
    
    @Mapping("com.evvalio.apps.coe.pal.publisher_batch_save")
    public String saveBatchData(UserContext me, String wsId,String teamId,String processInstId,String type,String data){
        ProcessPublishWeb web = new ProcessPublishWeb(me);
        return web.saveBatchData(wsId, teamId, processInstId, type, data);
    }
    
    @Mapping("com.evvalio.apps.coe.pal.publisher_batch_save_before")
    public String saveFormBatchPubishData(UserContext me,String wsId,String teamId,String processInstId,String newData,String changeData,String stopData,boolean isTransact){
        ProcessPublishWeb web = new ProcessPublishWeb(me);
        return web.saveFormBatchPubishData(wsId, teamId, processInstId, newData, changeData, stopData, isTransact);
    }
    
    @Mapping("com.evvalio.apps.coe.pal.publisher_publish_repository_method_check")
    public String checkPublishRepositoryMethod(UserContext me,String uuid){
        ProcessPublishWeb web = new ProcessPublishWeb(me);
        return web.checkPublishRepositoryMethod(uuid);
    }
    
    @Mapping("com.evvalio.apps.coe.pal.publisher_save_status_query")
    public String querySaveStatus(UserContext me,String processInstId){
        ProcessPublishWeb web = new ProcessPublishWeb(me);
        return web.querySaveStatus(processInstId);
    }
    
    
    @Mapping("com.evvalio.apps.coe.pal.publisher_update_isApproval_status")
    public String updateRepositoryModelStatus(UserContext me, String repositoryIds,int isApproval) {
        ProcessPublishWeb publishWeb = new ProcessPublishWeb(me);
        return publishWeb.updateRepositoryModelStatus(repositoryIds, isApproval);
    }
    
    @Mapping("com.evvalio.apps.coe.pal.publisher_getPublishNameByJs")
    public String getPublishNameByJs(UserContext me, String processInstId,String wsId,String datas) {
        ProcessPublishWeb publishWeb = new ProcessPublishWeb(me);
        return publishWeb.getLevelByData(me,wsId,datas);
    }
    
    
    @Mapping("com.evvalio.apps.coe.pal.publisher_getApproveInfo")
    public String getApproveInfo(UserContext me, String level1,String level2,String level3,String company,String region,String product,String bindid) {
        ProcessPublishWeb publishWeb = new ProcessPublishWeb(me);
        return publishWeb.getApproveInfo(me,level1, level2,level3,company,region,product,bindid);
    }
    
    @Mapping("com.evvalio.apps.coe.pal.publisher_getOrgInfo")
    public String getOrgInfo(UserContext me) {
    	ProcessPublishWeb publishWeb = new ProcessPublishWeb(me);
        return publishWeb.getOrgInfo(me);
    }
   
}
