/*
 * Exercises the PAL designer through host commands, aslp calls and direct utility calls: saving
 * and reopening shapes, realtime listening, comments, permissions, method registration, downloads
 * and the BPMN save. Each call to process() makes a new workspace with an EPC process in it, so
 * tests do not share models. message posts designer change messages under client id c1, the id the
 * listening test expects to see in the events. The BPMN test builds its own workspace because it
 * needs a different create command and method.
 */
package com.evvalio.apps.coe.pal;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import static com.evvalio.host.HostTestSupport.aslp;
import static com.evvalio.host.HostTestSupport.cmd;
import static com.evvalio.host.HostTestSupport.get;
import static com.evvalio.host.HostTestSupport.login;
import static com.evvalio.host.HostTestSupport.sql;
import static com.evvalio.host.HostTestSupport.start;
import static com.evvalio.host.HostTestSupport.update;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The designer and the method apps of the PAL, through the host as the browser or another app calls them. */
class DesignerJobsTest {
    /**
     * Prefix of every command and aslp name; MethodJobsTest imports it from here.
     */
    static final String APP = "com.evvalio.apps.coe.pal";

    /** an EPC process in a new workspace, made as the PAL's pages make them */
    static String process() {
        // A new workspace with admin as its administrator; its id is at data.id of the reply.
        String ws = JSONObject.parseObject(cmd(APP + "_ws_save", "id", "", "state", "0", "tctype", "0", "orderIndex", "1", "wsOrgType", "0",
                "wsName", "设计器空间", "wsDm", "", "wsAdmin", "admin", "wsDsc", "", "wsBgUrl", "")).getJSONObject("data").getString("id");
        // The process hangs under the category node process, with method process.epc.
        return JSONObject.parseObject(cmd(APP + "_processlevel_repository_create_save", "wsId", ws, "teamId", "", "category", "process",
                "method", "process.epc", "parentId", "process", "container", "")).getJSONObject("data").getString("id");
    }

    /**
     * A shape's JSON without geometry, with its text repeated as the title.
     */
    static JSONObject shape(String id, String name, String text) {
        return new JSONObject().fluentPut("id", id).fluentPut("name", name).fluentPut("text", text).fluentPut("title", text)
                .fluentPut("category", "process_epc").fluentPut("dataAttributes", new JSONArray());
    }

    /**
     * Returns the raw reply so each caller decides what to check.
     */
    static String message(String uuid, JSONArray messages) {
        return cmd(APP + "_pl_repository_designer_message", "action", "command", "type", "default", "uuid", uuid, "ver", "0",
                "messages", messages.toJSONString(), "teamId", "", "lockUser", "", "clientId", "c1");
    }

    @Test
    void designerSavesTwoShapesAndALinkerAndOpensThemAgain() {
        String id = process();
        // A linker refers to its ends by the ids of the two shapes.
        JSONObject linker = shape("l1", "linker", "").fluentPut("from", new JSONObject().fluentPut("id", "s1"))
                .fluentPut("to", new JSONObject().fluentPut("id", "s2"));
        JSONArray create = new JSONArray().fluentAdd(shape("s1", "event", "收到申请")).fluentAdd(shape("s2", "function", "审批申请")).fluentAdd(linker);
        assertTrue(message(id, new JSONArray().fluentAdd(new JSONObject().fluentPut("action", "create").fluentPut("content", create))).contains("\"result\":\"ok\""));
        // the first save keeps a history version and records the designer folder
        assertEquals("1", sql("SELECT HISTORYMAXVERSION FROM APP_ACT_COE_PAL_REPOSITORY WHERE ID=?", id));
        String path = sql("SELECT FILEPATH FROM APP_ACT_COE_PAL_REPOSITORY WHERE ID=?", id);
        // The saved model sits in the folder named by FILEPATH under the process id, and the
        // history copy sits next to it as id_1.
        assertTrue(new File(path, id).isFile() && new File(path, id + "_1").isFile());

        // An update message carries the whole changed shape under updates, here replacing the text
        // of s2.
        JSONObject update = new JSONObject().fluentPut("action", "update")
                .fluentPut("content", new JSONObject().fluentPut("updates", new JSONArray().fluentAdd(shape("s2", "function", "复核申请"))));
        message(id, new JSONArray().fluentAdd(update));
        String page = cmd(APP + "_pl_repository_designer", "uuid", id, "openType", "1");
        assertTrue(page.contains("收到申请") && page.contains("复核申请") && page.contains("\"l1\""), page);
        // The old text is gone, so the update replaced the shape rather than adding a second one.
        assertFalse(page.contains("审批申请"));
    }

    @Test
    void designerMessageOfOnePageReachesTheOtherPageListening() throws Exception {
        String id = process();
        // The listener runs on another thread because the listen call does not return until an
        // event arrives.
        CompletableFuture<String> listen = CompletableFuture.supplyAsync(() -> cmd(APP + "_pl_repository_designer_realtime_listen",
                "clientId", "page1", "userId", "admin", "name", "管理员", "subject", id, "listenTime", "0"));
        // Gives the listener time to register before the message is sent, so the event is not
        // published before anyone listens.
        Thread.sleep(500);
        message(id, new JSONArray().fluentAdd(new JSONObject().fluentPut("action", "create")
                .fluentPut("content", new JSONArray().fluentAdd(shape("s1", "event", "收到申请")))));
        // Waits up to 20 seconds; the events name the sender c1 and carry the shape's text.
        String events = listen.get(20, TimeUnit.SECONDS);
        assertTrue(events.contains("\"clientId\":\"c1\"") && events.contains("收到申请"), events);
    }

    @Test
    void commentOnAProcessIsListedWithItsAuthor() {
        String id = process();
        // pId -1 makes the comment a top-level one rather than a reply.
        assertTrue(cmd(APP + "_pl_repository_comment_save", "comment", "请补充审批人", "wsId", "", "teamId", "", "repositoryId", id,
                "pId", "-1", "openAppType", "").contains("\"result\":\"ok\""));
        String list = cmd(APP + "_pl_repository_commentlist", "repositoryId", id, "openAppType", "");
        // The author data comes as a JSON string nested inside the reply, hence the escaped quotes
        // around userId.
        assertTrue(list.contains("请补充审批人") && list.contains("\\\"userId\\\":\\\"admin\\\""), list);
        assertEquals("1", sql("SELECT COUNT(*) FROM APP_ACT_COE_PAL_COMMENT WHERE TARGETID=?", id));
    }

    @Test
    void designerOfAnUnknownFileAnswersNotFound() {
        start();
        assertTrue(cmd(APP + "_pl_repository_designer", "uuid", "no-such-file", "openType", "1").contains("该文件已被删除"));
    }

    /** a user whose id is part of the workspace admin's id (adm, admin) is no admin of it and, in no team, may not view its file */
    @Test
    void designerOfAFileRefusesAUserWhoIsNoAdminOfItsWorkspace() {
        String id = process();
        // Inserts the user adm only when it is absent, so reruns against the same database do not
        // add it twice.
        if ("0".equals(sql("SELECT COUNT(*) FROM ORGUSER WHERE USERID='adm'"))) {
            update("INSERT INTO ORGUSER (ID, USERID, USERNAME, DEPARTMENTID, ROLEID) VALUES ('adm-id', 'adm', 'adm', 'd1', 'r1')");
        }
        // Requests the page over HTTP with a session logged in as adm, instead of the default user
        // of cmd.
        String page = get("/r/w?sid=" + login("adm") + "&cmd=" + APP + "_pl_repository_designer&uuid=" + id + "&openType=1");
        assertTrue(page.contains("无该文件查看权限"), page);
    }

    /** the designer permission of a user whose id is part of the workspace admin's id (adm, admin) */
    @Test
    void openDesignerPermIsNotGrantedToAUserWhoIsNoAdminOfTheWorkspace() {
        assertFalse(com.evvalio.apps.coe.pal.pal.repository.util.CoeProcessLevelUtil.havingOpenDesignerPerm("adm", process(), ""));
    }

    @Test
    void epcMethodAppRegistersWithThePal() {
        // Queries the EPC method through an aslp call, as another app would.
        String epc = aslp("aslp://" + APP + "/queryMethodById", "methodId", "process.epc");
        assertTrue(epc.contains("\"key\":\"number\"") && epc.contains("\"conceptCode\":\"triggers\""), epc);
        // Registering a method app without a methodId is refused with a message.
        assertTrue(aslp("aslp://" + APP + "/registerMethodApp", "title", "t", "desc", "d").contains("methodId参数不允许为空"));
    }

    @Test
    void designerDownloadsTheSavedModelAsJsonXmlAndExcel() {
        String id = process();
        message(id, new JSONArray().fluentAdd(new JSONObject().fluentPut("action", "create")
                .fluentPut("content", new JSONArray().fluentAdd(shape("s1", "event", "收到申请")))));
        // The same download command serves all three formats, chosen by type.
        for (String type : new String[] { "json", "xml", "excel" }) {
            String url = JSONObject.parseObject(cmd(APP + "_pl_repository_download_png", "uuid", id, "type", type)).getJSONObject("data").getString("url");
            // Each url is relative, starting with ./df?, and must download to something non-empty.
            assertTrue(url.startsWith("./df?") && !get("/r/" + url.substring(2)).isEmpty(), type + ": " + url);
        }
    }

    @Test
    void processLinkedToAPlatformProcessIsSavedByTheBpmnSaveAndOpensAgain() {
        String ws = JSONObject.parseObject(cmd(APP + "_ws_save", "id", "", "state", "0", "tctype", "0", "orderIndex", "1", "wsOrgType", "0",
                "wsName", "BPMN空间", "wsDm", "", "wsAdmin", "admin", "wsDsc", "", "wsBgUrl", "")).getJSONObject("data").getString("id");
        // This create command takes the name directly and uses the bpmn2 method.
        String id = JSONObject.parseObject(cmd(APP + "_processlevel_repository_create_save_Designer", "wsId", ws, "teamId", "", "category", "process",
                "method", "process.bpmn2", "parentId", "process", "container", "", "name", "采购流程")).getJSONObject("data").getString("id");
        // Elements are keyed by shape id, as the designer's define keeps them.
        JSONObject elements = new JSONObject().fluentPut("s1", shape("s1", "event", "收到申请")).fluentPut("s2", shape("s2", "function", "审批申请"))
                .fluentPut("l1", shape("l1", "linker", "").fluentPut("from", new JSONObject().fluentPut("id", "s1")).fluentPut("to", new JSONObject().fluentPut("id", "s2")));
        String define = new JSONObject().fluentPut("title", "采购流程").fluentPut("elements", elements).toJSONString();
        // The platform definition id is "obj_" plus the process id without hyphens; for example,
        // id "ab-cd" gives "obj_abcd".
        String defId = "obj_" + id.replace("-", "");
        // without a platform process it is only checked; with one it is stored there
        assertTrue(cmd(APP + "_pl_repository_designer_save", "ruuid", id, "op", "edit", "define", define).contains("您的文件校验成功"));
        assertTrue(cmd(APP + "_pl_repository_designer_save", "ruuid", id, "processDefId", defId, "op", "edit", "define", define).contains(defId));
        // Links the process to that platform definition with correlateType 1.
        cmd(APP + "_processlevel_correlate_create_save", "wsId", ws, "currentCorrelation", "[{\"plId\":\"" + id + "\",\"plAwsId\":\"" + defId + "\",\"correlateType\":1}]");
        // After the save, the page opens with the same shapes and the linker.
        String page = cmd(APP + "_pl_repository_designer", "uuid", id, "openType", "1");
        assertTrue(page.contains("收到申请") && page.contains("审批申请") && page.contains("\"l1\""), page);
    }
}
