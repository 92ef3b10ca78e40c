package com.evvalio.apps.coe.pal;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import org.junit.jupiter.api.Test;

import static com.evvalio.host.HostTestSupport.aslp;
import static com.evvalio.host.HostTestSupport.cmd;
import static com.evvalio.host.HostTestSupport.get;
import static com.evvalio.host.HostTestSupport.sid;
import static com.evvalio.host.HostTestSupport.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Publishing a PAL process through the publish application and its process, and the client portal that then shows it, through the host. */
class PublishPortalJobsTest {
    static final String APP = "com.evvalio.apps.coe.pal";
    static final String PUB = "com.evvalio.apps.coe.pal.publisher_";
    static final String OPERATE = "aslp://com.evvalio.apps.workbench/ProcessOperateASLP";

    /** an EPC process with two shapes and the architecture attributes that a publication reads (the workspace uses the
     *  method's file attributes L1..L4, the process fills them): {wsId, id} */
    static String[] process(String name) {
        String id = DesignerJobsTest.process();
        String ws = sql("SELECT WSID FROM APP_ACT_COE_PAL_REPOSITORY WHERE ID=?", id);
        cmd(APP + "_pl_repository_designer_updatetitle", "uuid", id, "title", name);
        DesignerJobsTest.message(id, new JSONArray().fluentAdd(new JSONObject().fluentPut("action", "create").fluentPut("content",
                new JSONArray().fluentAdd(DesignerJobsTest.shape("s1", "event", "收到申请")).fluentAdd(DesignerJobsTest.shape("s2", "function", "审批申请")))));
        JSONArray attrs = new JSONArray();
        for (int l = 1; l <= 4; l++) {
            attrs.add(new JSONObject().fluentPut("id", "Process_Architecture_L" + l).fluentPut("name", "L" + l).fluentPut("isUse", true).fluentPut("sort", l));
        }
        assertTrue(cmd(APP + "_pl_manage_method_more_attr_config_save", "wsId", ws, "methodId", "process.epc", "type", "file", "shapeName", "",
                "attrData", attrs.toJSONString()).contains("\"result\":\"ok\""));
        for (int l = 1; l <= 4; l++) {
            cmd(APP + "_processlevel_more_attr_content_save", "uuid", id, "josnKey", "Process_Architecture_L" + l, "josnContent", "L" + l);
        }
        return new String[] { ws, id };
    }

    /** a new publish application: {processInstId, taskInstId} */
    static String[] apply(String wsId, String title) {
        JSONObject saved = JSONObject.parseObject(cmd(PUB + "save", "title", title, "teamId", "", "teamName", "", "wsId", wsId)).getJSONObject("data");
        return new String[] { saved.getString("processInstId"), saved.getString("taskInstId") };
    }

    /** a new publish application whose files the page (add, change or stop) saves into its detail */
    static String[] apply(String wsId, String title, String page, String boName, String formData) {
        String[] a = apply(wsId, title);
        assertTrue(cmd(APP + "_publish_" + page + "_save_data", "processInstId", a[0], "taskInstId", a[1], "openState", "1", "currentPage", "1",
                "formItemDefId", boName, "formData", formData).contains("保存成功"));
        return a;
    }

    /** the applicant's form save: the approver admin and the whole company as the reading scope */
    static String fill(String pi, String task) {
        return get("/r/form?sid=" + sid() + "&action=save&processInstId=" + pi + "&taskInstId=" + task + "&AUDITOR1=admin&SEND_SCOP=1");
    }

    /** the applicant fills the approver on the form, sends the application to admin, who approves it */
    static void approve(String pi, String task) {
        fill(pi, task);
        assertTrue(aslp(OPERATE, "function", "@completeTaskInstance", "processInstId", pi, "taskInstId", task, "participants", "admin",
                "title", "发布", "nextUserTaskDefId", "obj_c9e5a3144b200001b68cffa01ed0153e").contains("\"result\":\"ok\""));
        String approveTask = sql("SELECT ID FROM WFC_TASK WHERE PROCESSINSTID=?", pi);
        String done = aslp(OPERATE, "function", "@getNextActivityDefId", "processInstId", pi, "taskInstId", approveTask);
        assertTrue(done.contains("\"result\":\"ok\""), done);
    }

    static String files(String id, String name) {
        return new JSONArray().fluentAdd(new JSONObject().fluentPut("id", id).fluentPut("name", name).fluentPut("fileType", "process.epc")
                .fluentPut("fileVersion", "1.0")).toJSONString();
    }

    @Test
    void processPublishedThroughTheAddPageShowsInThePortalTreeSearchAndHistory() {
        String[] p = process("采购申请流程");
        assertTrue(cmd(APP + "_publisher_add_home", "wsid", p[0], "teamId", "").contains(p[1]));
        String[] a = apply(p[0], "发布采购申请流程", "add", "BO_ACT_COE_PUBLISH_N", files(p[1], "采购申请流程"));
        assertTrue(cmd(PUB + "new_taskList_handle", "start", "0", "size", "10", "search", "采购").contains(a[1]));
        // the form save fills the approver and the scope into the application's record; its form page shows them
        assertTrue(fill(a[0], a[1]).contains("\"result\":\"ok\""));
        String form = get("/r/w?sid=" + sid() + "&cmd=CLIENT_BPM_FORM_MAIN_PAGE_OPEN&processInstId=" + a[0] + "&taskInstId=" + a[1] + "&openState=1");
        assertTrue(form.contains("name=\"AUDITOR1\" value=\"admin\"") && form.contains("name=\"SEND_SCOP\" value=\"1\""), form);

        assertTrue(aslp(OPERATE, "function", "@completeTaskInstance", "processInstId", a[0], "taskInstId", a[1], "participants", "admin",
                "title", "发布", "nextUserTaskDefId", "obj_c9e5a3144b200001b68cffa01ed0153e").contains("\"result\":\"ok\""));
        // the apply task's event: the files are in approval, the application numbered, the event logged before and after
        assertEquals("1", sql("SELECT ISAPPROVAL FROM APP_ACT_COE_PAL_REPOSITORY WHERE ID=?", p[1]));
        assertFalse(sql("SELECT PROCESS_NUMBER FROM BO_ACT_COE_PUBLISH WHERE BINDID=?", a[0]).isEmpty());
        assertEquals("2", sql("SELECT COUNT(*) FROM BO_EU_EVENT_DATA_MONITORING WHERE PROCESSID=?", a[0]));
        aslp(OPERATE, "function", "@getNextActivityDefId", "processInstId", a[0], "taskInstId", sql("SELECT ID FROM WFC_TASK WHERE PROCESSINSTID=?", a[0]));
        // admin's handled list of the publisher holds both tasks, the todo list none of the application's
        String handled = cmd(PUB + "new_historyTaskList_handled", "start", "0", "size", "500", "search", "");
        assertEquals(2, handled.split(a[0], -1).length - 1, handled);
        assertFalse(cmd(PUB + "new_taskList_handle", "start", "0", "size", "50", "search", "").contains(a[0]));
        // the process's end: published, in the history, with its reading scope
        assertEquals("1", sql("SELECT ISPUBLISH FROM APP_ACT_COE_PAL_REPOSITORY WHERE ID=?", p[1]));
        assertEquals("0", sql("SELECT ISAPPROVAL FROM APP_ACT_COE_PAL_REPOSITORY WHERE ID=?", p[1]));
        assertEquals("L1", sql("SELECT PROCESS_ARCHITECTURE_L1 FROM BO_ACT_PUBLISH_PERM_SCOPE WHERE PUBLISHPROCESSID=?", a[0]));
        assertEquals("c1", sql("SELECT ORGPERM FROM BO_ACT_PUBLISH_PERM_SCOPE WHERE PUBLISHPROCESSID=?", a[0]));
        // the apply task's event ran for the apply task only
        assertEquals("2", sql("SELECT COUNT(*) FROM BO_EU_EVENT_DATA_MONITORING WHERE PROCESSID=?", a[0]));

        assertTrue(cmd(PUB + "client_search", "name", "采购申请").contains(p[1]));
        String history = cmd(PUB + "client_history", "wsId", p[0], "repositoryId", p[1]);
        assertTrue(history.contains("\"actionType\":\"N\""), history);
        // the tree shows what the user's role may read: a publish group of admin's role r1 with the process
        cmd(APP + "_publish_publishgroup_create_save", "id", "", "wsId", p[0], "groupCode", "P" + p[1].substring(0, 8), "category", "门户",
                "groupName", "采购", "groupDesc", "", "resourceIds", p[1], "roleIds", "r1");
        assertTrue(cmd(PUB + "client_treedata", "roleId", "r1", "wsId", p[0], "wsName", "空间").contains(p[1]));
        // the portal pages' 发布动态 portlet lists the publication
        assertTrue(cmd("com.evvalio.apps.publisher_xpages_notification_msg", "count", "50").contains(p[1]));
        // the portal skin that the publisher registers shows the process to the user
        String home = get("/r/skin?sid=" + sid() + "&appId=com.evvalio.apps.coe.pal.publisher");
        assertTrue(home.contains("var wsTree") && home.contains(p[1]), home);
    }

    @Test
    void openingAPublishedProcessInThePortalCountsItsViews() {
        String[] p = process("报销流程");
        String[] a = apply(p[0], "发布报销流程", "add", "BO_ACT_COE_PUBLISH_N", files(p[1], "报销流程"));
        approve(a[0], a[1]);
        String page = cmd(PUB + "client_sso_process_open", "uuid", p[1], "type", "");
        assertTrue(page.contains("<title>报销流程</title>") && page.contains("\"s1\"") && page.contains("\"s2\""), page);
        cmd(PUB + "client_sso_process_open", "uuid", p[1], "type", "");
        assertEquals("2", sql("SELECT COUNT FROM APP_ACT_COE_PAL_PUBLISH_FREQ WHERE PLVERSIONID=?", p[1]));
        assertEquals("2", sql("SELECT VIEWCOUNT FROM APP_ACT_COE_PAL_REPOSITORY WHERE ID=?", p[1]));
        // the portal's list counts a view of its own
        assertTrue(cmd(PUB + "client_update_viewcount", "repositoryId", p[1]).contains("\"viewCount\":3"));
        assertTrue(cmd(PUB + "client_update_viewcount", "repositoryId", "no-such-file").contains("流程不存在"));
        // a folder of the architecture is no process to open
        String folder = sql("SELECT ID FROM APP_ACT_COE_PAL_REPOSITORY WHERE WSID=? AND PLMETHODID='default' LIMIT 1", p[0]);
        assertTrue(cmd(PUB + "client_sso_process_open", "uuid", folder, "type", "").contains("当前文件类型不支持打开"));
    }

    @Test
    void publishedProcessIsChangedToItsNewVersionAndThenStopped() {
        String[] p = process("入库流程");
        String[] a = apply(p[0], "发布入库流程", "add", "BO_ACT_COE_PUBLISH_N", files(p[1], "入库流程"));
        approve(a[0], a[1]);
        String v2 = JSONObject.parseObject(cmd(APP + "_pl_repository_designer_version_manager_create", "wsId", p[0], "teamId", "", "id", p[1]))
                .getJSONObject("data").getString("uuid");
        assertTrue(cmd(PUB + "handle_notpublishedversion", "teamId", "", "wsId", p[0], "resourceId", p[1]).contains(v2));
        // the change: the form keeps the published file and the new version
        String[] c = apply(p[0], "变更入库流程");
        cmd(PUB + "savebefore", "processInstId", c[0], "ProFile_CId", p[1], "AfterChange_CId", v2, "ChangeDFileNameNew", "入库流程", "ChangeDesc", "调整");
        approve(c[0], c[1]);
        assertEquals("1", sql("SELECT ISPUBLISH FROM APP_ACT_COE_PAL_REPOSITORY WHERE ID=?", v2));
        assertEquals("1", sql("SELECT ISSTOP FROM APP_ACT_COE_PAL_REPOSITORY WHERE ID=?", p[1]));
        assertTrue(cmd(PUB + "client_history", "wsId", p[0], "repositoryId", v2).contains("\"actionType\":\"C\""));

        String[] s = apply(p[0], "停用入库流程", "stop", "BO_ACT_COE_PUBLISH_S", files(v2, "入库流程"));
        approve(s[0], s[1]);
        assertEquals("0", sql("SELECT ISPUBLISH FROM APP_ACT_COE_PAL_REPOSITORY WHERE ID=?", v2));
        assertFalse(cmd(PUB + "client_search", "name", "入库流程").contains(v2));
    }

    /** a user named in a published process's org relation opens it in the process map, also in its second version */
    @Test
    void aProcessThatNamesTheUserInItsOrgRelationOpensInTheProcessMap() {
        String[] p = process("领用流程");
        String[] a = apply(p[0], "发布领用流程", "add", "BO_ACT_COE_PUBLISH_N", files(p[1], "领用流程"));
        approve(a[0], a[1]);
        String v2 = JSONObject.parseObject(cmd(APP + "_pl_repository_designer_version_manager_create", "wsId", p[0], "teamId", "", "id", p[1]))
                .getJSONObject("data").getString("uuid");
        String[] c = apply(p[0], "变更领用流程");
        cmd(PUB + "savebefore", "processInstId", c[0], "ProFile_CId", p[1], "AfterChange_CId", v2, "ChangeDFileNameNew", "领用流程", "ChangeDesc", "调整");
        approve(c[0], c[1]);
        assertTrue(cmd(PUB + "client_sso_processmap_ws_check_open", "id", v2, "wsId", p[0]).contains("\"status\":\"noPerm\""));
        assertTrue(cmd(APP + "_pl_repository_designer_aws_org_relevance_save", "relationAwsOrg", "[{\"id\":\"admin\",\"name\":\"admin\",\"type\":\"user\"}]",
                "shapeId", "", "fileId", v2, "shapeGroupId", "", "attrId", "P_read", "shapeText", "").contains("\"result\":\"ok\""));
        String check = cmd(PUB + "client_sso_processmap_ws_check_open", "id", v2, "wsId", p[0]);
        assertTrue(check.contains("\"status\":\"ok\""), check);
    }

    /** the portal's search finds a published process by a name with a quote, newest first */
    @Test
    void portalSearchFindsAProcessByANameWithAQuote() {
        String[] p = process("O'Neil采购流程");
        String[] a = apply(p[0], "发布O'Neil采购流程", "add", "BO_ACT_COE_PUBLISH_N", files(p[1], "O'Neil采购流程"));
        approve(a[0], a[1]);
        String found = cmd(PUB + "client_sso_search", "palIds", p[1], "filter", "", "order", "publishdate desc", "name", "o'neil");
        assertTrue(found.contains("\"result\":\"ok\"") && found.contains(p[1]), found);
    }

    @Test
    void urgingAnApplicationRemindsItsApproversOnly() {
        String[] p = process("盘点流程");
        String[] a = apply(p[0], "发布盘点流程", "add", "BO_ACT_COE_PUBLISH_N", files(p[1], "盘点流程"));
        assertTrue(cmd(PUB + "urge", "processInstId", a[0]).contains("没有可催办的办理人"));
        fill(a[0], a[1]);
        assertTrue(cmd(PUB + "urge", "processInstId", a[0]).contains("催办已发送"));
        assertEquals("1", sql("SELECT COUNT(*) FROM SYS_MESSAGE_OUTBOX WHERE CONTENT LIKE ?", "%发布盘点流程%"));
        assertTrue(cmd(PUB + "urge", "processInstId", "no-such-application").contains("发布申请不存在"));
    }

    @Test
    void portalSessionSignsOutAloneAndThePortalSettingsStay() {
        String portalSid = JSONObject.parseObject(cmd(PUB + "client_sso_coe")).getJSONObject("data").getString("sid");
        assertTrue(cmd(PUB + "client_sso_setting", "title", "制度门户", "fotter", "页脚", "isComment", "true", "isPrint", "false",
                "isViewAttribute", "true", "isViewHistory", "false").contains("\"result\":\"ok\""));
        assertTrue(get("/r/w?sid=" + portalSid + "&cmd=" + PUB + "client_sso_setting_data").contains("\"title\":\"制度门户\""));
        assertTrue(get("/r/w?sid=" + portalSid + "&cmd=" + PUB + "client_sso_logout").contains("<title>已退出</title>"));
        assertTrue(get("/r/w?sid=" + portalSid + "&cmd=" + PUB + "client_sso_setting_data").contains("\"result\":\"error\""));
        assertTrue(cmd(PUB + "client_sso_setting_data").contains("制度门户"));
    }

    @Test
    void publishingNothingSelectedSavesNoFile() {
        String[] p = process("空发布");
        String[] a = apply(p[0], "空的发布申请", "add", "BO_ACT_COE_PUBLISH_N", "[]");
        assertEquals("0", sql("SELECT COUNT(*) FROM BO_ACT_COE_PUBLISH_N WHERE BINDID=?", a[0]));
        // a row of a folder (its id shorter than a model's) is no file either
        cmd(APP + "_publish_add_save_data", "processInstId", a[0], "taskInstId", a[1], "openState", "1", "currentPage", "1",
                "formItemDefId", "BO_ACT_COE_PUBLISH_N", "formData", files("process", "流程"));
        assertEquals("0", sql("SELECT COUNT(*) FROM BO_ACT_COE_PUBLISH_N WHERE BINDID=?", a[0]));
        assertTrue(cmd(PUB + "selectcns", "processInstId", a[0]).contains("\"N\":0"));
        assertTrue(cmd(PUB + "save", "title", "", "teamId", "", "teamName", "", "wsId", p[0]).contains("标题不允许为空"));
    }

    /** the portal skin's home page of the v2 and v3 portal versions (the setting portalVersion) */
    @Test
    void portalHomeOfTheOtherPortalVersionsOpens() {
        try {
            com.evvalio.apps.coe.pal.publisher.conf.PublisherConf.PUBLISH_PORTAL_VERSION = "v2";
            assertTrue(get("/r/skin?sid=" + sid() + "&appId=com.evvalio.apps.coe.pal.publisher").contains("var viewSetting"));
            com.evvalio.apps.coe.pal.publisher.conf.PublisherConf.PUBLISH_PORTAL_VERSION = "v3";
            assertTrue(get("/r/skin?sid=" + sid() + "&appId=com.evvalio.apps.coe.pal.publisher").contains("xpages_home"));
        } finally {
            com.evvalio.apps.coe.pal.publisher.conf.PublisherConf.PUBLISH_PORTAL_VERSION = "v1";
        }
    }

    /** the portal's search lists the files of the role's publish groups, published or used; both flags or none are valid queries too */
    @Test
    void theRolesFilesAreListedPublishedUsedBothOrEither() {
        String wsId = RepositoryJobsTest.workspace("门户检索");
        String published = RepositoryJobsTest.data(RepositoryJobsTest.process(wsId, RepositoryJobsTest.root(wsId), "已发布流程"), "id");
        String used = RepositoryJobsTest.data(RepositoryJobsTest.process(wsId, RepositoryJobsTest.root(wsId), "设计中流程"), "id");
        com.evvalio.host.HostTestSupport.update("UPDATE APP_ACT_COE_PAL_REPOSITORY SET ISPUBLISH=1 WHERE ID=?", published);
        cmd(APP + "_publish_publishgroup_create_save", "id", "", "wsId", wsId, "groupCode", "S" + wsId.substring(0, 8), "category", "门户",
                "groupName", "检索", "groupDesc", "", "resourceIds", published + "," + used, "roleIds", "r1");
        String publish = cmd(PUB + "client_sso_search_data_json", "wsId", wsId, "type", "publish");
        assertTrue(publish.contains(published) && !publish.contains(used), publish);
        String use = cmd(PUB + "client_sso_search_data_json", "wsId", wsId, "type", "use");
        assertTrue(use.contains(published) && use.contains(used), use);
        com.evvalio.apps.coe.pal.pal.repository.dao.PALRepository dao = new com.evvalio.apps.coe.pal.pal.repository.dao.PALRepository();
        assertEquals(1, dao.getRepositoryListByPublishRole("'" + wsId + "'", "r1", null, null, true, true).size());
        assertEquals(2, dao.getRepositoryListByPublishRole("'" + wsId + "'", "r1", null, null, false, false).size());
    }
}
