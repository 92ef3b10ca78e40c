/*
 * Builds an EPC process with two approval steps and filled file attributes, then has Word reports
 * of it made through the PAL's output report commands and checks 012_pr's download, preview and
 * clone commands. process is the shared fixture and shape builds its step shapes. The report tests
 * take the task id the create command returns and check task rows and downloaded bodies. The last
 * test runs Report4Gener itself on a chain of four nested files, with DocGenerator put into the
 * host's ASLP map for the call so the label data it receives can be read afterwards; the map entry
 * is removed in a finally block.
 */
package com.evvalio.apps.coe.pal.output.pr;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.evvalio.apps.coe.pal.output.pr.report4.Report4Gener;
import com.evvalio.apps.coe.pal.pal.output.model.OutputTaskModel;
import com.evvalio.apps.resource.AppContext;
import com.evvalio.apps.resource.interop.aslp.ASLP;
import com.evvalio.apps.resource.plugin.profile.ASLPPluginProfile;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.fs.DCContext;
import com.evvalio.bpms.server.fs.dc.DCProfileManager;
import com.evvalio.host.HostRegistry;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Field;
import java.util.Map;

import static com.evvalio.host.HostTestSupport.cmd;
import static com.evvalio.host.HostTestSupport.get;
import static com.evvalio.host.HostTestSupport.sid;
import static com.evvalio.host.HostTestSupport.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** 012_pr's process reports in Word: made for a process by the PAL's output report jobs, then downloaded, previewed and cloned. */
public class ReportPrJobsTest {
    static final String PAL = "com.evvalio.apps.coe.pal";
    /**
     * Prefix of 012_pr's command names, and also the start of the PROFILEID that its report tasks
     * carry, such as PR/步骤横表.
     */
    static final String PR = "com.evvalio.apps.coe.pal.output.pr";

    /** an EPC process with two approval steps (the step shapes the manual lists) in a new workspace, as the PAL's pages and designer make it */
    public static String[] process() {
        // A new workspace with admin as administrator, so task counts by WSID see only this
        // fixture's tasks.
        String ws = JSONObject.parseObject(cmd(PAL + "_ws_save", "id", "", "state", "0", "tctype", "0", "orderIndex", "1", "wsOrgType", "0",
                "wsName", "报告空间", "wsDm", "", "wsAdmin", "admin", "wsDsc", "", "wsBgUrl", "")).getJSONObject("data").getString("id");
        String id = JSONObject.parseObject(cmd(PAL + "_processlevel_repository_create_save", "wsId", ws, "teamId", "", "category", "process",
                "method", "process.epc", "parentId", "process", "container", "")).getJSONObject("data").getString("id");
        // Two approval steps at y 100 and 200, the count the Word document is checked for.
        JSONArray shapes = new JSONArray().fluentAdd(shape("s1", "method_approval_node", "提交申请", 100))
                .fluentAdd(shape("s2", "method_approval_node", "审批申请", 200));
        cmd(PAL + "_pl_repository_designer_message", "action", "command", "type", "default", "uuid", id, "ver", "0", "messages",
                new JSONArray().fluentAdd(new JSONObject().fluentPut("action", "create").fluentPut("content", shapes)).toJSONString(),
                "teamId", "", "lockUser", "", "clientId", "c1");
        // the file attributes the manual reads: enabled for the workspace, then filled
        cmd(PAL + "_pl_manage_method_more_attr_config_save", "wsId", ws, "methodId", "process.epc", "type", "file", "shapeName", "",
                "attrData", "[{'id':'goal','name':'目的','sort':1,'isUse':true},{'id':'T_supplementary_articles','name':'补充条款','sort':2,'isUse':true}]");
        // goal is filled with a value and T_supplementary_articles is saved empty, after both were
        // switched on for process.epc files.
        cmd(PAL + "_processlevel_more_attr_content_save", "uuid", id, "josnKey", "goal", "josnContent", "按时审批");
        cmd(PAL + "_processlevel_more_attr_content_save", "uuid", id, "josnKey", "T_supplementary_articles", "josnContent", "");
        // Element 0 is the workspace id and element 1 is the process id.
        return new String[] {ws, id};
    }

    /**
     * A 100 by 50 rectangle at x 100 and the given y, with a closed four-line path whose points
     * and text block are written as expressions of w and h.
     */
    public static JSONObject shape(String id, String name, String text, int y) {
        return new JSONObject().fluentPut("id", id).fluentPut("name", name).fluentPut("text", text).fluentPut("title", text)
                .fluentPut("category", "process_epc").fluentPut("dataAttributes", new JSONArray())
                .fluentPut("props", new JSONObject().fluentPut("x", 100).fluentPut("y", y).fluentPut("w", 100).fluentPut("h", 50).fluentPut("angle", 0))
                .fluentPut("fontStyle", JSONObject.parseObject("{'fontFamily':'宋体','size':13,'color':'50,50,50','vAlign':'middle','textAlign':'center'}"))
                .fluentPut("lineStyle", JSONObject.parseObject("{'lineWidth':1,'lineColor':'50,50,50','lineStyle':'solid'}"))
                .fluentPut("fillStyle", JSONObject.parseObject("{'type':'solid','color':'255,255,255'}"))
                .fluentPut("textBlock", JSONObject.parseObject("{'x':'10','y':'0','w':'w-20','h':'h'}"))
                .fluentPut("path", JSONArray.parseArray("[{'actions':[{'action':'move','x':'0','y':'0'},{'action':'line','x':'w','y':'0'},"
                        + "{'action':'line','x':'w','y':'h'},{'action':'line','x':'0','y':'h'},{'action':'close'}]}]"));
    }

    @Test
    void wordReportOfAProcessIsMadeAndItAndItsLogDownload() {
        String[] p = process();
        // Creates a report task for the process and answers with its taskId in data.
        String r = cmd(PAL + "_outputreport_output_process_create", "wsId", p[0], "teamId", "", "fileId", p[1]);
        assertTrue(r.contains("\"result\":\"ok\""), r);
        String taskId = JSONObject.parseObject(r).getJSONObject("data").getString("taskId");
        // TASKSTATE 2 is expected straight after the create command returns, with no waiting.
        assertEquals("2", sql("SELECT TASKSTATE FROM APP_ACT_COE_PAL_OUTPUT_TASK WHERE ID=?", taskId));
        String url = JSONObject.parseObject(cmd(PR + "_downloadreport", "id", taskId)).getJSONObject("data").getString("url");
        String zip = get("/r/" + url.substring(2));
        // The body must start with PK, the zip signature, and name a .doc entry.
        assertTrue(zip.startsWith("PK") && zip.contains(".doc"), zip);
        String log = JSONObject.parseObject(cmd(PR + "_downloadlog", "id", taskId)).getJSONObject("data").getString("url");
        // The log download's body must name log.txt.
        assertTrue(get("/r/" + log.substring(2)).contains("log.txt"));
        // the PAL's own download of the task's Word document
        String doc = JSONObject.parseObject(cmd(PAL + "_outputreport_output_process_download", "taskId", taskId)).getJSONObject("data").getString("url");
        // The url is cut from /r/ onwards, and the document must show 流程步骤：2 for the two steps.
        assertTrue(get(doc.substring(doc.indexOf("/r/"))).contains("流程步骤：2"));
    }

    @Test
    void aReportTaskIsClonedAndItsPreviewNeedsTheOnlineDocumentApp() {
        String[] p = process();
        String taskId = JSONObject.parseObject(cmd(PAL + "_outputreport_output_process_create", "wsId", p[0], "teamId", "", "fileId", p[1]))
                .getJSONObject("data").getString("taskId");
        // the online document app (com.evvalio.apps.addons.onlinedoc) is not installed here
        assertTrue(cmd(PR + "_previewreport", "id", taskId).contains("文档转换服务不可用"));
        // The clone command takes the workspace as lowercase wsid.
        assertTrue(cmd(PR + "_clonetask", "id", taskId, "teamId", "", "wsid", p[0]).contains("\"result\":\"ok\""));
        // The original task and its clone make two tasks under the 步骤横表 profile.
        assertEquals("2", sql("SELECT COUNT(*) FROM APP_ACT_COE_PAL_OUTPUT_TASK WHERE WSID=? AND PROFILEID=?", p[0], PR + "/步骤横表"));
    }

    /** the document generator app that Report4Gener calls is not here: this stand-in keeps the label data it is sent */
    public static class DocGenerator implements ASLP {
        /**
         * Static so the test can read it after Report4Gener returns. Each call overwrites it and
         * it is never cleared.
         */
        static JSONArray labelData;

        public ResponseObject call(Map<String, Object> params) {
            // Keeps the labelData array from the call's parameters and answers ok without
            // generating anything.
            labelData = (JSONArray) params.get("labelData");
            return ResponseObject.newOkResponse();
        }
    }

    /** a file of level four fills its own level slot (2) with its number, its parent's slot (1) with the parent's */
    @Test
    @SuppressWarnings("unchecked")
    void report4LabelsAFileBelowLevelTwoWithItsOwnNumber() throws Exception {
        String ws = process()[0];
        String[] ids = new String[4];
        String parent = "process";
        // A chain of four files, each created under the one before, numbered L1-01 to L4-01
        // through the no attribute.
        for (int i = 0; i < 4; i++) {
            ids[i] = JSONObject.parseObject(cmd(PAL + "_processlevel_repository_create_save", "wsId", ws, "teamId", "", "category", "process",
                    "method", "process.epc", "parentId", parent, "container", "")).getJSONObject("data").getString("id");
            cmd(PAL + "_processlevel_default_attr_content_save", "uuid", ids[i], "josnKey", "no", "josnContent", "L" + (i + 1) + "-01");
            parent = ids[i];
        }
        // The fourth file must sit at level 4, or the label slots checked below would differ.
        assertEquals("4", sql("SELECT PLLEVEL FROM APP_ACT_COE_PAL_REPOSITORY WHERE ID=?", ids[3]));
        // ASLPS is a private static map, so it is opened by reflection and read with get(null).
        Field aslps = HostRegistry.class.getDeclaredField("ASLPS");
        aslps.setAccessible(true);
        ASLPPluginProfile docGenerator = new ASLPPluginProfile("documentGenerate", DocGenerator.class.getName(), "文档生成", null);
        docGenerator.setAppContext(new AppContext("com.evvalio.apps.addons.docgenerator", "文档生成", ""));
        // The key is the app id and the ASLP name joined by a slash.
        String key = "com.evvalio.apps.addons.docgenerator/documentGenerate";
        ((Map<String, ASLPPluginProfile>) aslps.get(null)).put(key, docGenerator);
        // The finally block removes the entry even when execute throws, so no other code finds
        // DocGenerator registered afterwards.
        try {
            OutputTaskModel task = new OutputTaskModel();
            task.setWsId(ws);
            task.setTeamId("");
            // An output context of PR's output profile for the workspace, under report4, made for
            // the session user.
            DCContext dc = new DCContext(UserContext.fromSessionId(sid()), DCProfileManager.getDCProfile(PR, "output"), PR, ws, "report4");
            // targetFileId is the level-four file, and reportNameIsItName is passed as 手册.
            new Report4Gener().execute(task, new JSONObject().fluentPut("targetFileId", ids[3]).fluentPut("reportNameIsItName", "手册").toJSONString(), dc);
        } finally {
            ((Map<String, ASLPPluginProfile>) aslps.get(null)).remove(key);
        }
        // Reads the data object of the first label entry sent to DocGenerator.
        JSONObject labels = DocGenerator.labelData.getJSONObject(0).getJSONObject("data");
        assertEquals("L4-01", labels.getString("PLNOL2"), labels.toJSONString());
        assertEquals("L3-01", labels.getString("PLNOL1"), labels.toJSONString());
    }
}
