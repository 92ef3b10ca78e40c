/*
 * These tests drive the PAL app the way outside callers do. They make ASLP calls by URL, run
 * commands, send HTTP gets to /r/at and /r/addon, and run scheduled jobs by class name through
 * HostRegistry. Each test builds its own workspace and models with the RepositoryJobsTest and
 * BackupRecycleSearchJobsTest helpers. It then checks substrings of the returned JSON or HTML, or
 * column values read back with SQL. Org rows are inserted only when absent, so the tests can run
 * again on the same database. The diagram-mark property that one test switches off is restored in
 * a finally block.
 */
package com.evvalio.apps.coe.pal;

import com.alibaba.fastjson.JSONObject;
import com.evvalio.host.HostRegistry;
import com.evvalio.host.HostTestSupport;
import com.evvalio.sdk.local.SDK;
import org.junit.jupiter.api.Test;

import java.util.UUID;

import static com.evvalio.apps.coe.pal.BackupRecycleSearchJobsTest.id;
import static com.evvalio.apps.coe.pal.BackupRecycleSearchJobsTest.saveShapes;
import static com.evvalio.apps.coe.pal.RepositoryJobsTest.process;
import static com.evvalio.apps.coe.pal.RepositoryJobsTest.root;
import static com.evvalio.apps.coe.pal.RepositoryJobsTest.workspace;
import static com.evvalio.host.HostTestSupport.aslp;
import static com.evvalio.host.HostTestSupport.cmd;
import static com.evvalio.host.HostTestSupport.get;
import static com.evvalio.host.HostTestSupport.sid;
import static com.evvalio.host.HostTestSupport.sql;
import static com.evvalio.host.HostTestSupport.update;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The PAL's ASLPs, its @formula, its add-on and its scheduled jobs, as other apps, the platform and its scheduler call them. */
class PalServicesJobsTest {
    /**
     * The app id serves as the ASLP authority, the prefix of command names and the target of
     * setProperty.
     */
    static final String APP = "com.evvalio.apps.coe.pal";

    /**
     * Params go in as alternating name and value pairs, for example "wsId", wsId.
     */
    static String call(String name, String... params) {
        return aslp("aslp://" + APP + "/" + name, params);
    }

    @Test
    void aslpsQueryFilesShapesAndPublishedProcesses() {
        String wsId = workspace("接口库");
        String processId = id(process(wsId, root(wsId), "接口流程"));
        // Saving one event shape with the text 收到订单 gives queryFileElements something to return
        // and the image query shapes to draw.
        saveShapes(processId, "s1", "event", "收到订单");
        // "接口" is only part of the model name 接口流程, so this shows a partial-name match.
        assertTrue(call("queryPALRepositoryModelsByName", "name", "接口", "wsId", wsId).contains(processId));
        assertTrue(call("queryPALRepositoryModelsByPid", "wsId", wsId, "pid", root(wsId)).contains(processId));
        assertTrue(call("queryFileElements", "repositoryId", processId).contains("收到订单"));
        // its pictures, with the flags typed as an app passes them (params={...}); these shapes carry no style to draw
        assertTrue(HostTestSupport.aslpTyped(sid(), "aslp://" + APP + "/queryRepositoryImage", "{\"palId\":\"" + processId
                + "\",\"bigImage\":true,\"smallImage\":false}").contains("\"smallImage\":\"\""));
        // An empty nameMatchRule with status active still finds the workspace by its manager and
        // name.
        assertTrue(call("queryWorkspaceList", "managerUser", "admin", "name", "接口库", "nameMatchRule", "", "status", "active").contains(wsId));
        // A status outside the accepted values comes back as an error message, not as an empty
        // list.
        assertTrue(call("queryWorkspaceList", "status", "x").contains("status参数值错误"));
        assertTrue(call("queryPALRepositoryModelsByPid", "wsId", wsId).contains("pid参数不允许为空!"));

        // Before anything is published, the published list for process.epc is an empty result
        // array.
        assertTrue(call("queryPublishedPALRepositoryModelsByWsId", "wsId", wsId, "methodId", "process.epc").contains("\"result\":[]"));
        // The history id is chosen here so the publish response can be checked for it.
        String historyId = UUID.randomUUID().toString();
        // publishNew is 1 to match the single entry in the list below, whose actionType N marks a
        // new publication.
        String info = new JSONObject().fluentPut("id", historyId).fluentPut("wsId", wsId).fluentPut("userId", "admin")
                .fluentPut("publishDate", "2026-12-12 10:00:00").fluentPut("publishDesc", "发布").fluentPut("teamId", "")
                .fluentPut("publishNew", 1).fluentPut("publishChange", 0).fluentPut("publishStop", 0).toJSONString();
        String list = "[{\"id\":\"" + UUID.randomUUID() + "\",\"palRepositoryId\":\"" + processId + "\",\"actionType\":\"N\",\"publishDesc\":\"\","
                + "\"publishDate\":\"2026-12-12 10:00:00\"}]";
        // The publish call answers with the history record's id.
        assertTrue(call("publishPALRepository", "publishInfo", info, "publishList", list).contains(historyId));
        // After the publish, the same query that returned nothing now lists the process.
        assertTrue(call("queryPublishedPALRepositoryModelsByWsId", "wsId", wsId, "methodId", "process.epc").contains(processId));
        // The portal page uses the model name as its HTML title.
        assertTrue(call("openRepositoryPortalHtml", "palId", processId, "sid", sid()).contains("<title>接口流程</title>"));

        // a BPM process assigned to the PAL process finds it
        assertTrue(call("saveAssignRepository", "palId", processId, "processDefId", "obj_assigned", "processDefVersionId", "obj_assigned_v")
                .contains("\"count\":1"));
        // The lookup goes by the processDefId given to saveAssignRepository, not by the PAL id.
        assertTrue(call("queryRepositoryByAwsId", "processDefId", "obj_assigned").contains(processId));
    }

    /** the published tree under a node holds its published children only, not those merely in use */
    @Test
    void publishedTreeHoldsThePublishedChildrenOnly() {
        String wsId = workspace("发布树库");
        String published = id(process(wsId, root(wsId), "已发布流程"));
        String draft = id(process(wsId, root(wsId), "设计中流程"));
        String info = new JSONObject().fluentPut("id", UUID.randomUUID().toString()).fluentPut("wsId", wsId).fluentPut("userId", "admin")
                .fluentPut("publishDate", "2026-12-12 10:00:00").fluentPut("publishDesc", "发布").fluentPut("teamId", "")
                .fluentPut("publishNew", 1).fluentPut("publishChange", 0).fluentPut("publishStop", 0).toJSONString();
        // Only the first model is published; the second stays in design.
        call("publishPALRepository", "publishInfo", info, "publishList", "[{\"id\":\"" + UUID.randomUUID() + "\",\"palRepositoryId\":\"" + published
                + "\",\"actionType\":\"N\",\"publishDesc\":\"\",\"publishDate\":\"2026-12-12 10:00:00\"}]");
        // The tree is read through the query manager directly, with a context built for admin.
        String tree = com.evvalio.apps.coe.pal.pal.repository.PALRepositoryQueryAPIManager.getInstance()
                .getPublishedPalRepositoryTreeDataByPid(com.evvalio.bpms.server.UserContext.fromUID("admin"), wsId, root(wsId)).toJSONString();
        // The tree JSON is the failure message, so a wrong tree shows what it held.
        assertTrue(tree.contains(published) && !tree.contains(draft), tree);
    }

    @Test
    void readPermissionFollowsThePublishUserGroupsOfTheWorkspace() {
        String wsId = workspace("权限库");
        String open = id(process(wsId, root(wsId), "公开流程"));
        String closed = id(process(wsId, root(wsId), "内部流程"));
        // the user group G1 may read the open process; admin's main role r1 belongs to it
        assertTrue(cmd(APP + "_publish_publishgroup_create_save", "id", "", "wsId", wsId, "groupCode", "G1",
                "category", "门户", "groupName", "浏览组", "groupDesc", "", "resourceIds", open, "roleIds", "r1").contains("\"result\":\"ok\""));
        // G0 is never created, so the true result comes from G1 alone in the list.
        assertTrue(call("havingReadPALRepositoryPermissionByGroupCodeList", "groupCodes", "G0,G1", "wsId", wsId, "repositoryId", open).contains("\"result\":true"));
        // The closed process was left out of G1's resourceIds, so G1 gives no read right on it.
        assertTrue(call("havingReadPALRepositoryPermissionByGroupCode", "groupCode", "G1", "wsId", wsId, "repositoryId", closed).contains("\"result\":false"));
        assertTrue(call("havingReadPALRepositoryPermissionByUserId", "userId", "admin", "wsId", wsId, "palId", open).contains("\"result\":true"));
        // a user whose main role is another holds r1 as a post in another department (ORGUSERMAP)
        if ("0".equals(sql("SELECT COUNT(*) FROM ORGUSER WHERE USERID='pal_u2'"))) {
            update("INSERT INTO ORGUSER (ID, USERID, USERNAME, DEPARTMENTID, ROLEID) VALUES ('pal_u2-id', 'pal_u2', 'pal_u2', 'd1', 'pal_r2')");
            update("INSERT INTO ORGUSERMAP (ID, USERID, DEPARTMENTID, ROLEID) VALUES ('pal_u2-map', 'pal_u2', 'd1', 'r1')");
        }
        // pal_u2's main role is pal_r2, so the read right can only come from r1 held through the
        // ORGUSERMAP row.
        assertTrue(call("havingReadPALRepositoryPermissionByUserId", "userId", "pal_u2", "wsId", wsId, "palId", open).contains("\"result\":true"));
        // r1 may read the process in its own workspace, but asked under another workspace id the
        // answer is false.
        assertTrue(call("havingReadPALRepositoryPermissionByRoleId", "roleId", "r1", "wsId", "other-workspace", "palId", open).contains("\"result\":false"));
        // A list of nothing but commas counts as empty and is rejected like a missing parameter.
        assertTrue(call("havingReadPALRepositoryPermissionByGroupCodeList", "groupCodes", ",,", "wsId", wsId, "repositoryId", open).contains("groupCodes参数不允许为空!"));
    }

    @Test
    void dwConditionFormulaGivesATextEqualsCondition() {
        // The script is @getDWCondition(NAME,张三), URL-encoded; it yields one TEXT condition with
        // "=" on field NAME and value 张三.
        assertEquals("[{tp:'TEXT',cp:'=',fd:'NAME',cv:'张三'}]", get("/r/at?sid=" + sid() + "&script=%40getDWCondition(NAME%2C%E5%BC%A0%E4%B8%89)"));
    }

    @Test
    void addOnMarksTheModelsThatHaveShapes() {
        String wsId = workspace("标记库");
        String drawn = id(process(wsId, root(wsId), "有图流程"));
        String empty = id(process(wsId, root(wsId), "空白流程"));
        saveShapes(drawn, "s1", "event", "开始");
        // With the mark switched on, the add-on sets EXT1 to 1 on models with shapes and leaves
        // models without shapes empty.
        assertTrue(get("/r/addon?sid=" + sid() + "&appId=" + APP).contains("初始化模型图是否存在内容的标记开关成功"));
        assertEquals("1", sql("SELECT EXT1 FROM APP_ACT_COE_PAL_REPOSITORY WHERE ID=?", drawn));
        assertEquals("", sql("SELECT EXT1 FROM APP_ACT_COE_PAL_REPOSITORY WHERE ID=?", empty));
        // switched off, it only says so
        SDK.getAppAPI().setProperty(APP, "DIAGRAM_CONTENT_EXIST_MARK", "close");
        try {
            // EXT1 is set to x, so an unchanged x afterwards shows the switched-off add-on wrote
            // nothing.
            update("UPDATE APP_ACT_COE_PAL_REPOSITORY SET EXT1='x' WHERE ID=?", drawn);
            assertTrue(get("/r/addon?sid=" + sid() + "&appId=" + APP).contains("请开启"));
            assertEquals("x", sql("SELECT EXT1 FROM APP_ACT_COE_PAL_REPOSITORY WHERE ID=?", drawn));
        } finally {
            // The property is set back to EXT1, the value under which the first half of this test
            // marked rows.
            SDK.getAppAPI().setProperty(APP, "DIAGRAM_CONTENT_EXIST_MARK", "EXT1");
        }
    }

    @Test
    void scheduledJobsNameRoleDiagramsAndLinkKpiCharts() throws Exception {
        String wsId = workspace("任务库");
        String role = id(process(wsId, root(wsId), "采购"));
        String processId = id(process(wsId, root(wsId), "采购审批"));
        String kpi = id(process(wsId, root(wsId), "采购审批绩效图"));
        // The first model becomes a role diagram and the third a KPI chart with an empty EXT2, so
        // the jobs below have something to act on.
        update("UPDATE APP_ACT_COE_PAL_REPOSITORY SET PLMETHODID='org.role' WHERE ID=?", role);
        update("UPDATE APP_ACT_COE_PAL_REPOSITORY SET PLMETHODID='control.kpi', EXT2='' WHERE ID=?", kpi);

        // The job turns the role model's name 采购 into 采购角色图.
        HostRegistry.runJob("com.evvalio.apps.coe.pal.pal.repository.job.SynRoleNameJob");
        assertEquals("采购角色图", sql("SELECT PLNAME FROM APP_ACT_COE_PAL_REPOSITORY WHERE ID=?", role));
        // A second run keeps the same name, so the suffix is not added twice.
        HostRegistry.runJob("com.evvalio.apps.coe.pal.pal.repository.job.SynRoleNameJob");
        assertEquals("采购角色图", sql("SELECT PLNAME FROM APP_ACT_COE_PAL_REPOSITORY WHERE ID=?", role));

        // the check of the policy models' definitions reads each one
        update("UPDATE APP_ACT_COE_PAL_REPOSITORY SET PLMETHODID='control.policy' WHERE ID=?", processId);
        // This job has no assertion; the test only needs it to finish without throwing on a policy
        // model.
        HostRegistry.runJob("com.evvalio.apps.coe.pal.pal.repository.job.SystemExceptionFileJob");
        // The method is set back to process.epc so the sort job below can link the KPI chart to
        // it.
        update("UPDATE APP_ACT_COE_PAL_REPOSITORY SET PLMETHODID='process.epc' WHERE ID=?", processId);

        HostRegistry.runJob("com.evvalio.apps.coe.pal.batch.job.batchUpdateSort");
        // The chart's name 采购审批绩效图 starts with the process name 采购审批, and EXT2 ends up holding the
        // chart's method id and that process's id.
        assertEquals("[control.kpi, " + processId + "]", sql("SELECT EXT2 FROM APP_ACT_COE_PAL_REPOSITORY WHERE ID=?", kpi));
    }

    /** SynchronousPortJob draws each department's active posts into its org model; SynchronousUpdatePortJob drops a post that is no longer there */
    @Test
    void portJobsDrawTheDepartmentsPosts() throws Exception {
        // The department and its two active (status A) posts are inserted only on the first run.
        if ("0".equals(sql("SELECT COUNT(*) FROM ORGDEPARTMENT WHERE ID='sp_d'"))) {
            update("INSERT INTO ORGDEPARTMENT (ID, COMPANYID, PARENTDEPARTMENTID, DEPARTMENTNO, DEPARTMENTNAME, LAYER, ORDERINDEX) VALUES "
                    + "('sp_top', 'c1', '0', 'SPT', '岗位中心', 1, 3), ('sp_d', 'c1', 'sp_top', 'SP', '岗位部', 2, 3)");
            update("INSERT INTO BO_EU_ORG_POSTS (ID, POSITION_NBR, DESCR, DEPTID, DEPTNAME, STATUS) VALUES ('sp_p1', 'SP1', '采购专员', 'sp_d', '岗位部', 'A'), "
                    + "('sp_p2', 'SP2', '采购经理', 'sp_d', '岗位部', 'A')");
        }
        HostRegistry.runJob("com.evvalio.apps.coe.pal.pal.repository.job.SynchronousPortJob");
        // The job's org model for a department is found by the department id in EXT1 and the
        // method org.normal.
        String model = sql("SELECT ID FROM APP_ACT_COE_PAL_REPOSITORY WHERE EXT1='sp_d' AND PLMETHODID='org.normal'");
        String define = com.evvalio.apps.coe.pal.pal.repository.designer.manage.CoeDesignerAPIManager.getInstance().getDefinition(model, 0).getDefinition();
        assertTrue(define.contains("采购专员") && define.contains("采购经理"), define);
        update("UPDATE BO_EU_ORG_POSTS SET STATUS='I' WHERE ID='sp_p2'");
        HostRegistry.runJob("com.evvalio.apps.coe.pal.pal.repository.job.SynchronousUpdatePortJob");
        define = com.evvalio.apps.coe.pal.pal.repository.designer.manage.CoeDesignerAPIManager.getInstance().getDefinition(model, 0).getDefinition();
        assertTrue(define.contains("采购专员") && !define.contains("采购经理"), define);
    }

    /** a top department whose org model exists is renamed and gets its new posts at the next run of SynchronousPortJob */
    @Test
    void portJobSyncsATopDepartmentWhoseModelExists() throws Exception {
        // A top department (parent 0) with no posts yet, inserted only once.
        if ("0".equals(sql("SELECT COUNT(*) FROM ORGDEPARTMENT WHERE ID='st_top'"))) {
            update("INSERT INTO ORGDEPARTMENT (ID, COMPANYID, PARENTDEPARTMENTID, DEPARTMENTNO, DEPARTMENTNAME, LAYER, ORDERINDEX) VALUES "
                    + "('st_top', 'c1', '0', 'STT', '质检中心', 1, 4)");
        }
        // The first run creates the department's org model, which the second run must update
        // rather than create anew.
        HostRegistry.runJob("com.evvalio.apps.coe.pal.pal.repository.job.SynchronousPortJob");
        String model = sql("SELECT ID FROM APP_ACT_COE_PAL_REPOSITORY WHERE EXT1='st_top' AND PLMETHODID='org.normal'");
        update("UPDATE ORGDEPARTMENT SET DEPARTMENTNAME='质量检验中心' WHERE ID='st_top'");
        update("INSERT INTO BO_EU_ORG_POSTS (ID, POSITION_NBR, DESCR, DEPTID, DEPTNAME, STATUS) VALUES ('st_p1', 'ST1', '质检主管', 'st_top', '质量检验中心', 'A')");
        // The second run must carry both the rename and the post that was added after the first
        // run into the existing model.
        HostRegistry.runJob("com.evvalio.apps.coe.pal.pal.repository.job.SynchronousPortJob");
        assertEquals("质量检验中心", sql("SELECT PLNAME FROM APP_ACT_COE_PAL_REPOSITORY WHERE ID=?", model));
        String define = com.evvalio.apps.coe.pal.pal.repository.designer.manage.CoeDesignerAPIManager.getInstance().getDefinition(model, 0).getDefinition();
        assertTrue(define.contains("质检主管"), define);
    }
}
