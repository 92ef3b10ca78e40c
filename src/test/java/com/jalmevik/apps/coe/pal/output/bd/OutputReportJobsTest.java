package com.jalmevik.apps.coe.pal.output.bd;

import com.alibaba.fastjson.JSONObject;
import org.junit.jupiter.api.Test;

import static com.evvalio.host.HostTestSupport.cmd;
import static com.evvalio.host.HostTestSupport.get;
import static com.evvalio.host.HostTestSupport.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** An output report of the PAL's report wizard, run by the form manual app (bd) on a process, then downloaded and cloned. */
class OutputReportJobsTest {
    static final String PAL = "com.evvalio.apps.coe.pal";
    static final String BD = "com.jalmevik.user.apps.coe.pal.output.bd";
    static final String PROFILE = BD + "/表单-手册";

    static String process(String ws) {
        return JSONObject.parseObject(cmd(PAL + "_processlevel_repository_create_save", "wsId", ws, "teamId", "", "category", "process",
                "method", "process.epc", "parentId", "process", "container", "")).getJSONObject("data").getString("id");
    }

    static String workspace() {
        return JSONObject.parseObject(cmd(PAL + "_ws_save", "id", "", "state", "0", "tctype", "0", "orderIndex", "1", "wsOrgType", "0",
                "wsName", "手册空间", "wsDm", "", "wsAdmin", "admin", "wsDsc", "", "wsBgUrl", "")).getJSONObject("data").getString("id");
    }

    static String url(String response) {
        // Drops the first two characters of the returned url and puts /r/ in front.
        return "/r/" + JSONObject.parseObject(response).getJSONObject("data").getString("url").substring(2);
    }

    @Test
    void reportIsExecutedOnAProcessAndItsFileAndLogDownload() throws Exception {
        String ws = workspace();
        String fileId = process(ws);
        String taskId = JSONObject.parseObject(cmd(PAL + "_outputreport_complete", "lang", "cn", "taskName", "表单手册", "wsId", ws, "teamId", "",
                "profileId", PROFILE, "isExecute", "N", "config", "{'reportNameIsItName':'%fileName%','orderNuberFirst':true}", "targetFileId", fileId, "isModify", "false"))
                .getJSONObject("data").getString("taskId");
        assertTrue(cmd(PAL + "_outputreport_execute", "wsid", ws, "id", taskId, "profileId", PROFILE).contains("\"result\":\"ok\""));
        // the report runs in the background; the page refreshes its row until it is done
        for (int i = 0; i < 50 && !cmd(PAL + "_outputreport_execute_refresh", "id", taskId, "teamId", "").contains("\"taskState\":2"); i++) {
            Thread.sleep(100);
        }
        String zip = get(url(cmd(BD + "_downloadreport", "id", taskId)));
        // the document is named after the process (%fileName%) and holds its name
        assertTrue(zip.startsWith("PK") && zip.contains("新建模型.doc"), zip);
        assertTrue(get(url(cmd(BD + "_downloadlog", "id", taskId))).contains("log.txt"));

        // After the clone, this workspace holds two tasks. Each test makes its own workspace, so
        // the count covers only this one.
        assertTrue(cmd(BD + "_clonetask", "id", taskId, "teamId", "", "wsid", ws).contains("\"totalPage\":2"));
        assertEquals("2", sql("SELECT COUNT(*) FROM APP_ACT_COE_PAL_OUTPUT_TASK WHERE WSID=?", ws));
        // no online document app, so no preview
        assertTrue(cmd(BD + "_previewreport", "id", taskId).contains("文档转换服务不可用"));
    }

    @Test
    void wizardListsTheRegisteredGeneratorsAndTheFilesOfTheWorkspace() {
        String ws = workspace();
        String fileId = process(ws);
        String home = cmd(PAL + "_outputreport_home", "wsid", ws);
        // The home page must point at its data command for this workspace.
        assertTrue(home.contains("outputreport_home_data&wsid=" + ws), home);
        // the generators that the report apps registered through registerOutputApp at the start
        String generators = cmd(PAL + "_outputreport_json_data", "language", "cn", "templateOperate", "");
        assertTrue(generators.contains("表单-手册") && generators.contains("步骤横表") && generators.contains("步骤竖表"), generators);
        assertTrue(cmd(PAL + "_outputreport_pal_file_json_data", "methodType", "process", "wsid", ws, "pid", "process", "versionType", "", "teamId", "")
                .contains(fileId));
        // the generators' templates are handed out by the PAL's output app, which is not installed here
        assertTrue(cmd(PAL + "_outputreport_templates_download", "appId", BD, "templates", "[\"表单-手册(修订版).xml\"]").contains("未找到报告生成器应用"));
    }
}
