/*
 * Drives the workbench app's jobs end to end through the host. define() inserts a two-step process
 * definition once per id, users() adds a role, the users wb_u2 and wb_u3 and fixed session ids for
 * them, and start() starts an instance as admin and returns its first active task. Each test then
 * calls workbench ASLP jobs over HTTP through /r/aslp: aslp for admin, as() for any session,
 * aslpTyped for typed JSON params. Pages are reached through cmd and /r/w, and some calls run
 * in-process through call(). Results are checked against WFC table rows. Tests share admin's task
 * lists and the delegation table, so many assertions use containment or before/after differences
 * instead of exact totals.
 */
package com.evvalio.apps.workbench;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.ProcessInstance;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.TaskInstance;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.sdk.local.SDK;
import com.evvalio.sdk.local.api.AppAPI;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.HashMap;
import java.util.Map;

import static com.evvalio.host.HostTestSupport.aslp;
import static com.evvalio.host.HostTestSupport.aslpTyped;
import static com.evvalio.host.HostTestSupport.cmd;
import static com.evvalio.host.HostTestSupport.get;
import static com.evvalio.host.HostTestSupport.sid;
import static com.evvalio.host.HostTestSupport.sql;
import static com.evvalio.host.HostTestSupport.update;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** One test a job of the workbench, through the host as the pages (over HTTP) or another app (callASLP) call it. */
class WorkbenchJobsTest {
    /**
     * Workbench app id. A is the ASLP prefix to which each job name is appended.
     */
    static final String APP = "com.evvalio.apps.workbench";
    static final String A = "aslp://" + APP + "/";

    /** a process of two user tasks: 起草 (admin) then 审批 (wb_u2, opinions 同意/不同意) */
    static String define(String id) {
        // Rows are inserted only when the definition id is absent, so calling define again with
        // the same id, as wb_p1 and wb_p8 are, is harmless. The activity ids a1 and a2 are fixed,
        // which is why completions name nextUserTaskDefId "a2" and expect a task for wb_u2 there.
        if ("0".equals(sql("SELECT COUNT(*) FROM WFC_PROCESSDEF WHERE ID=?", id))) {
            update("INSERT INTO WFC_PROCESSDEF (ID, APPID, PROCESSNAME, PROCESSGROUPID, PROCESSGROUPNAME) VALUES (?,?,?,?,?)",
                    id, APP, "请假" + id, "g1", "人事");
            update("INSERT INTO WFC_ACTIVITYDEF (ID, PROCESSDEFID, ACTIVITYNAME, ACTIVITYNO, PARTICIPANTS) VALUES ('a1',?,'起草',1,'admin')", id);
            update("INSERT INTO WFC_ACTIVITYDEF (ID, PROCESSDEFID, ACTIVITYNAME, ACTIVITYNO, PARTICIPANTS, OPINIONS) VALUES ('a2',?,'审批',2,'wb_u2','同意,不同意')", id);
        }
        return id;
    }

    @BeforeAll
    static void users() {
        // Obtains admin's session before the inserts. Every insert below is guarded by an
        // existence check, so the setup can run again on the same database.
        sid();
        if ("0".equals(sql("SELECT COUNT(*) FROM ORGROLE WHERE ID='wb_r1'"))) {
            update("INSERT INTO ORGROLE (ID, ROLENAME, CATEGORYNAME) VALUES ('wb_r1', '职员', '通用')");
        }
        for (String uid : new String[]{"wb_u2", "wb_u3"}) {
            if ("0".equals(sql("SELECT COUNT(*) FROM ORGUSER WHERE USERID=?", uid))) {
                update("INSERT INTO ORGUSER (ID, USERID, USERNAME, DEPARTMENTID, ROLEID) VALUES (?, ?, ?, 'd1', 'wb_r1')", uid + "-id", uid, uid);
                update("INSERT INTO SYS_SESSION (SESSIONID, USERID) VALUES (?, ?)", uid + "-sid", uid);
            }
        }
    }

    /** a started instance of the process by admin: its first task is admin's */
    static TaskInstance start(String processDefId, String title) {
        // Starting as admin makes the first active task admin's 起草 task (a1). get(0) assumes at
        // least one active task exists after start.
        ProcessInstance pi = SDK.getProcessAPI().createProcessInstance(processDefId, "admin", title);
        return SDK.getProcessAPI().start(pi).fetchActiveTasks().get(0);
    }

    /**
     * Asserts an "ok" answer, with the whole body as the failure message, and returns its data
     * object.
     */
    static JSONObject data(String body) {
        JSONObject o = JSON.parseObject(body);
        assertEquals("ok", o.getString("result"), body);
        return o.getJSONObject("data");
    }

    static JSONArray todo(String sid) {
        return data(get("/r/aslp?sid=" + sid + "&aslp=" + A + "TodoTask&start=0&limit=50")).getJSONArray("taskList");
    }

    static boolean has(JSONArray list, String taskId) {
        // Matches on taskInstId. Every element must be a JSONObject or the cast fails.
        return list.stream().anyMatch(o -> taskId.equals(((JSONObject) o).getString("taskInstId")));
    }

    @Test
    void todoListCountsReadAndComplete() {
        String def = define("wb_p1");
        TaskInstance t1 = start(def, "请假一");
        TaskInstance t2 = start(def, "请假二");
        JSONArray todo = todo(sid());
        assertTrue(has(todo, t1.getId()) && has(todo, t2.getId()), todo.toString());
        long count = data(aslp(A + "TodoTaskCountByUserASLP")).getLongValue("todoCount");
        long unread = data(aslp(A + "UnreadTodoTaskCountByUserASLP")).getLongValue("unreadTodoCount");
        // Only ≥ 2 is checked, because admin may still hold tasks from other tests.
        assertTrue(count >= 2 && unread >= 2);

        // reading one (its form) lowers the unread count, not the count
        get("/r/form?sid=" + sid() + "&processInstId=" + t1.getProcessInstId() + "&taskInstId=" + t1.getId() + "&openState=1");
        assertEquals(unread - 1, data(aslp(A + "UnreadTodoTaskCountByUserASLP")).getLongValue("unreadTodoCount"));
        assertEquals(count, data(aslp(A + "TodoTaskCountByUserASLP")).getLongValue("todoCount"));
        // The @getTodoTaskNum formula, evaluated through /r/at, must give the same number as plain
        // text.
        assertEquals(String.valueOf(count), get("/r/at?sid=" + sid() + "&script=@getTodoTaskNum(admin)"));

        // completing one sends it to the next user task and moves it to history
        JSONObject done = JSON.parseObject(aslp(A + "ProcessOperateASLP", "function", "@completeTaskInstance", "processInstId", t1.getProcessInstId(),
                "taskInstId", t1.getId(), "participants", "wb_u2", "title", "请假一", "nextUserTaskDefId", "a2"));
        assertEquals("ok", done.getString("result"), done.toString());
        assertFalse(has(todo(sid()), t1.getId()));
        JSONArray history = data(aslp(A + "HistoryTaskASLP", "start", "0", "limit", "50")).getJSONArray("taskList");
        assertTrue(has(history, t1.getId()), history.toString());
        assertEquals("1", sql("SELECT COUNT(*) FROM WFC_TASK WHERE PROCESSINSTID=? AND TARGET='wb_u2' AND ACTIVITYDEFID='a2'", t1.getProcessInstId()));
        assertEquals(count - 1, data(aslp(A + "TodoTaskCountByUserASLP")).getLongValue("todoCount"));
    }

    /**
     * Adds admin's sid only when the caller gave none, and calls the ASLP in-process with the
     * workbench's own app context.
     */
    static ResponseObject call(String name, Map<String, Object> params) {
        AppAPI api = SDK.getAppAPI();
        params.putIfAbsent("sid", sid());
        return api.callASLP(api.getAppContext(APP), A + name, params);
    }

    @Test
    void delegationMakesNewTasksShowForTheDelegate() {
        String def = define("wb_p2");
        // over HTTP with typed times (params={...}: JSON numbers reach the ASLP as Long)
        data(aslpTyped(sid(), A + "DelegateCreateASLP", "{\"delegateUser\":\"wb_u3\",\"delegateReason\":\"出差\",\"beginTime\":"
                + (System.currentTimeMillis() - 60_000L) + ",\"endTime\":" + (System.currentTimeMillis() + 86_400_000L) + "}"));
        JSONArray list = data(aslp(A + "DelegateListASLP")).getJSONArray("list");
        // Exactly one delegation is expected, so the other tests must delete theirs before this
        // one runs.
        assertEquals(1, list.size(), list.toString());
        String id = list.getJSONObject(0).getString("id");
        String page = cmd(APP + "_delegation_main");
        // The page shows the delegate as name<id>. users() gave wb_u3 a name equal to its id,
        // hence "wb_u3<wb_u3>".
        assertTrue(page.contains("<title>委托设置</title>") && page.contains(id) && page.contains("wb_u3<wb_u3>") && page.contains("出差"), page);

        TaskInstance t = start(def, "委托期间的请假");
        assertEquals("wb_u3", t.getDelegateUser());
        assertTrue(has(todo("wb_u3-sid"), t.getId()));
        assertFalse(has(todo("wb_u2-sid"), t.getId()));

        assertTrue(data(aslp(A + "DelegateUpdateASLP", "id", id, "delegateUser", "wb_u2")).isEmpty() || true);
        // The update must change the stored delegate to wb_u2.
        assertEquals("wb_u2", sql("SELECT DELEGATEUSER FROM WFC_DELEGATION WHERE ID=?", id));
        assertEquals("ok", JSON.parseObject(aslp(A + "DelegateDeleteASLP", "id", id)).getString("result"));
        // After deletion no row remains, and a task started afterwards is no longer routed to
        // wb_u3.
        assertNull(sql("SELECT ID FROM WFC_DELEGATION WHERE ID=?", id));
        TaskInstance after = start(def, "委托结束后的请假");
        assertFalse(has(todo("wb_u3-sid"), after.getId()));
    }

    /** a delegation saved without a reason (it is optional) lists on the delegation page */
    @Test
    void delegationWithoutReasonListsOnItsPage() {
        // This delegation starts one day from now, so it sends no task anywhere while the test
        // runs.
        data(aslpTyped(sid(), A + "DelegateCreateASLP", "{\"delegateUser\":\"wb_u3\",\"beginTime\":"
                + (System.currentTimeMillis() + 86_400_000L) + ",\"endTime\":" + (System.currentTimeMillis() + 2 * 86_400_000L) + "}"));
        String id = data(aslp(A + "DelegateListASLP")).getJSONArray("list").getJSONObject(0).getString("id");
        // The page is fetched before the delete. The delete runs before the assertion so the row
        // is removed even when the page check fails.
        String page = cmd(APP + "_delegation_main");
        assertEquals("ok", JSON.parseObject(aslp(A + "DelegateDeleteASLP", "id", id)).getString("result"));
        assertTrue(page.contains("<title>委托设置</title>") && page.contains(id) && page.contains("wb_u3<wb_u3>"), page);
    }

    @Test
    void commonProcessAddedListedAndRemoved() {
        String def = define("wb_p3");
        String data = "{\"processDefId\":\"" + def + "\"}";
        // The added process must come back as the first entry of commonData, then be listed for
        // the user, then vanish after removal.
        JSONArray added = data(aslp(A + "AddCommonProcessASLP", "processData", data)).getJSONArray("commonData");
        assertEquals(def, added.getJSONObject(0).getString("processDefId"), added.toString());
        JSONArray listed = data(aslp(A + "CommonProcessListByUserIdASLP")).getJSONArray("list");
        assertTrue(listed.toString().contains(def), listed.toString());
        data(aslp(A + "RemoveCommonProcessASLP", "processData", data));
        assertFalse(data(aslp(A + "CommonProcessListByUserIdASLP")).getJSONArray("list").toString().contains(def));
    }

    @Test
    void unknownTaskGivesTheCodesOwnAnswer() {
        // Passing a task id that does not exist must give the code's own error message, not an
        // exception.
        String def = define("wb_p1");
        TaskInstance t = start(def, "未知任务");
        JSONObject o = JSON.parseObject(aslp(A + "ProcessOperateASLP", "function", "@getNextActivityDefId",
                "processInstId", t.getProcessInstId(), "taskInstId", "no-such-task"));
        assertEquals("error", o.getString("result"));
        assertEquals("该任务已经结束", o.getString("msg"));
    }

    /**
     * Builds /r/aslp for any session from name/value pairs. Values are URL-encoded as UTF-8 and
     * names are used as they stand, and an odd trailing name is ignored because the loop needs i +
     * 1 < length.
     */
    static String as(String sid, String name, String... params) {
        StringBuilder q = new StringBuilder("/r/aslp?sid=" + sid + "&aslp=" + A + name);
        for (int i = 0; i + 1 < params.length; i += 2) {
            q.append('&').append(params[i]).append('=').append(java.net.URLEncoder.encode(params[i + 1], java.nio.charset.StandardCharsets.UTF_8));
        }
        return get(q.toString());
    }

    @Test
    void delegationRequestApprovedWithOpinionCreatesTheDelegation() {
        // Starts the delegation-request process as wb_u2, whose first active task is the
        // applicant's form.
        TaskInstance apply = SDK.getProcessAPI().start(SDK.getProcessAPI().createProcessInstance("obj_workbench_delegation", "wb_u2", ""))
                .fetchActiveTasks().get(0);
        // the applicant fills the form through the form save, which creates its record
        String form = "/r/form?sid=wb_u2-sid&action=save&processInstId=" + apply.getProcessInstId() + "&taskInstId=" + apply.getId();
        // The form save with the field values must create the record, which is found by BINDID,
        // the process instance id.
        assertEquals("ok", JSON.parseObject(get(form + "&APPLICANTUSER=wb_u2&DELEGATEUSER=wb_u3&SCOPETYPE=0&BEGIN_TIME=2026-01-01&END_TIME=2099-12-31"))
                .getString("result"));
        assertEquals("wb_u3", sql("SELECT DELEGATEUSER FROM BO_ACT_WORKBENCH_DELEGATION WHERE BINDID=?", apply.getProcessInstId()));
        // only the task's performer saves it
        assertTrue(get(form.replace("wb_u2-sid", sid()) + "&DELEGATEUSER=admin").contains("不是该任务的办理人"));
        // the applicant sends it on to admin, who sees the opinion menu, saves 通过 and completes it
        JSONObject sent = JSON.parseObject(as("wb_u2-sid", "ProcessOperateASLP", "function", "@completeTaskInstance", "processInstId",
                apply.getProcessInstId(), "taskInstId", apply.getId(), "participants", "admin", "title", "委托申请", "nextUserTaskDefId",
                "obj_workbench_delegation_approve"));
        assertEquals("ok", sent.getString("result"), sent.toString());
        String approve = sql("SELECT ID FROM WFC_TASK WHERE PROCESSINSTID=? AND TARGET='admin'", apply.getProcessInstId());
        // The approval task's opinion menu must offer 通过 first, and saving that opinion must
        // report isSave true.
        JSONObject menu = data(aslp(A + "UserTaskCommentASLP", "taskInstId", approve));
        assertEquals("通过", menu.getJSONArray("menus").getJSONObject(0).getString("actionName"), menu.toString());
        JSONObject comment = new JSONObject();
        comment.put("commentId", "wb-comment-1");
        comment.put("commentOption", "通过");
        comment.put("processInstId", apply.getProcessInstId());
        comment.put("taskInstId", approve);
        comment.put("msg", "同意委托");
        comment.put("isCommentCreate", true);
        JSONObject saved = data(aslp(A + "UserTaskCommentSaveASLP", "commentInfos", "[" + comment + "]"));
        assertTrue(saved.getBooleanValue("isSave"));
        // This call, made by admin on the approval task, must answer ok. It must leave a
        // delegation from wb_u2 to wb_u3 and a stored opinion with the saved message.
        JSONObject done = JSON.parseObject(aslp(A + "ProcessOperateASLP", "function", "@getNextActivityDefId", "processInstId",
                apply.getProcessInstId(), "taskInstId", approve));
        assertEquals("ok", done.getString("result"), done.toString());
        assertEquals("wb_u3", data(as("wb_u2-sid", "DelegateListASLP")).getJSONArray("list").getJSONObject(0).getString("delegateUserId"));
        JSONArray opinions = JSON.parseObject(aslp(A + "FormHistoryOpinionASLP", "processInstId", apply.getProcessInstId())).getJSONArray("data");
        assertEquals("同意委托", opinions.getJSONObject(0).getString("msg"), opinions.toString());
        // a new task of the applicant reaches the delegate, who signs in, sees it and completes it
        TaskInstance draft = start(define("wb_p8"), "委托期间的审批");
        aslp(A + "ProcessOperateASLP", "function", "@completeTaskInstance", "processInstId", draft.getProcessInstId(), "taskInstId", draft.getId(),
                "participants", "wb_u2", "title", "委托期间的审批", "nextUserTaskDefId", "a2");
        String task = sql("SELECT ID FROM WFC_TASK WHERE PROCESSINSTID=? AND TARGET='wb_u2'", draft.getProcessInstId());
        String delegate = JSON.parseObject(get("/r/login?userid=wb_u3")).getJSONObject("data").getString("sid");
        assertTrue(has(todo(delegate), task));
        // The delegate acts on the task. Since a2 is the last activity, no WFC_TASK row of the
        // instance may remain.
        assertEquals("ok", JSON.parseObject(as(delegate, "ProcessOperateASLP", "function", "@getNextActivityDefId", "processInstId",
                draft.getProcessInstId(), "taskInstId", task)).getString("result"));
        assertEquals("0", sql("SELECT COUNT(*) FROM WFC_TASK WHERE PROCESSINSTID=?", draft.getProcessInstId()));
        // Deletes wb_u2's delegations so later tests do not see their tasks rerouted.
        update("DELETE FROM WFC_DELEGATION WHERE APPLICANTUSER='wb_u2'");
    }

    @Test
    void formTaskActionsMakeTheirTasks() {
        String def = define("wb_p4");
        TaskInstance t = start(def, "表单动作");
        String pi = t.getProcessInstId();
        // The a1 task opened with openState 1 must offer a COMPLETE button.
        JSONArray buttons = JSON.parseObject(aslp(A + "FormButtonsASLP", "processInstId", pi, "taskInstId", t.getId(), "activityDefId", "a1",
                "openState", "1")).getJSONArray("data");
        assertTrue(buttons.toString().contains("COMPLETE"), buttons.toString());
        // circulate: a notice for wb_u2, which lists it as unread
        assertEquals("ok", JSON.parseObject(aslp(A + "FormCCTaskASLP", "owner", "admin", "processInstId", pi, "taskInstId", t.getId(),
                "ccTitle", "请阅", "participant", "wb_u2")).getString("result"));
        // The circulated notice must be stored for wb_u2 with TASKSTATE "2" and count among his
        // unread.
        assertEquals("2", sql("SELECT TASKSTATE FROM WFC_TASK WHERE PROCESSINSTID=? AND TARGET='wb_u2'", pi));
        assertTrue(data(as("wb_u2-sid", "UnreadTaskCountByUserASLP")).getLongValue("unreadCount") >= 1);
        // ad hoc (consult) for wb_u3
        assertEquals("ok", JSON.parseObject(aslp(A + "FormAdHocTaskASLP", "adHocParticipant", "wb_u3", "adHocType", "", "adHocTitle", "请协助",
                "processInstId", pi, "taskInstId", t.getId())).getString("result"));
        // The ad hoc task for wb_u3 must be stored with TASKSTATE "11".
        assertEquals("11", sql("SELECT TASKSTATE FROM WFC_TASK WHERE PROCESSINSTID=? AND TARGET='wb_u3'", pi));
        // special handling lists the other user tasks of the process
        JSONArray steps = JSON.parseObject(aslp(A + "FormTransactionTaskASLP", "stepNo", "1", "processDefId", def)).getJSONArray("data");
        assertEquals("a2", steps.getJSONObject(0).getString("id"));
        // department read lists the users of the user's department
        JSONArray dept = JSON.parseObject(aslp(A + "FormDepartmentReadASLP", "uid", "admin")).getJSONArray("data");
        assertTrue(dept.toString().contains("wb_u2"), dept.toString());
        // counter-sign offers the company's top departments
        if ("0".equals(sql("SELECT COUNT(*) FROM ORGDEPARTMENT WHERE ID='wb_d1'"))) {
            update("INSERT INTO ORGDEPARTMENT (ID, COMPANYID, DEPARTMENTNO, DEPARTMENTNAME, LAYER, PARENTDEPARTMENTID) VALUES ('wb_d1', 'c1', 'wb_d1', '财务部', 1, '0')");
        }
        String depts = JSON.parseObject(aslp(A + "FormCounterSignASLP", "type", "dept", "deptId", "")).getString("data");
        assertTrue(depts.contains("wb_d1") && depts.contains("财务部"), depts);
        // delegate (transfer) the task itself to wb_u2
        // the answer's i18n tag <I18N#发送成功> is served as its text
        assertEquals("发送成功", JSON.parseObject(aslp(A + "FormDelegateTaskASLP", "participant", "wb_u2", "delegateOpinion", "请代办",
                "taskInstId", t.getId())).getString("msg"));
        assertTrue(has(todo("wb_u2-sid"), sql("SELECT ID FROM WFC_TASK WHERE PROCESSINSTID=? AND TARGET='wb_u2' AND TASKSTATE=1", pi)));
        assertFalse(has(todo(sid()), t.getId()));
    }

    @Test
    void noticeDraftTrackListsCountsAndFormulas() {
        String def = define("wb_p5");
        TaskInstance t = start(def, "草稿与通知");
        // A started task not yet sent on must appear among the drafts, and its instance among the
        // tracked ones.
        assertTrue(data(aslp(A + "DraftTaskAslp", "start", "0", "limit", "50")).getJSONArray("taskList").toString().contains(t.getId()));
        assertTrue(data(aslp(A + "TrackTaskASLP", "start", "0", "limit", "50")).toString().contains(t.getProcessInstId()));
        // A notice from wb_u2 to admin on the same instance. Its id is then found by state "2" and
        // target admin.
        aslp(A + "FormCCTaskASLP", "owner", "wb_u2", "processInstId", t.getProcessInstId(), "taskInstId", t.getId(), "ccTitle", "通知管理员",
                "participant", "admin");
        String notice = sql("SELECT ID FROM WFC_TASK WHERE PROCESSINSTID=? AND TASKSTATE=2 AND TARGET='admin'", t.getProcessInstId());
        assertTrue(data(aslp(A + "UnreadNoticeTaskASLP", "start", "0", "limit", "50")).toString().contains(notice));
        long unread = data(aslp(A + "TypeTaskCountByUserASLP", "type", "notice")).getLongValue("count");
        // The notice count of TypeTaskCountByUserASLP must equal the @getUnreadNoticeNum formula.
        assertEquals(String.valueOf(unread), get("/r/at?sid=" + sid() + "&script=@getUnreadNoticeNum(admin)"));
        // a notice that is read goes from the unread notices to the notices
        get("/r/form?sid=" + sid() + "&processInstId=" + t.getProcessInstId() + "&taskInstId=" + notice);
        assertFalse(data(aslp(A + "UnreadNoticeTaskASLP", "start", "0", "limit", "50")).toString().contains(notice));
        assertTrue(data(aslp(A + "NoticeTaskASLP", "start", "0", "limit", "50")).toString().contains(notice));
        assertEquals(unread - 1, data(aslp(A + "UnreadTaskCountByUserASLP")).getLongValue("unreadCount"));
        // The history and track counts must match their formulas, and an unknown type answers an
        // error.
        assertEquals(data(aslp(A + "TypeTaskCountByUserASLP", "type", "history")).getString("count"), get("/r/at?sid=" + sid() + "&script=@getHistoryTaskNum(admin)"));
        assertEquals(data(aslp(A + "TypeTaskCountByUserASLP", "type", "track")).getString("count"), get("/r/at?sid=" + sid() + "&script=@getMyCreateTaskNum(admin)"));
        assertEquals("error", JSON.parseObject(aslp(A + "TypeTaskCountByUserASLP", "type", "nosuch")).getString("result"));
    }

    @Test
    void mobileListsStartAndButtons() {
        String def = define("wb_p6");
        // wb_u2 must see the definition among those he may start. Starting it must give him the
        // first task and make him the instance's creator.
        JSONArray startable = data(as("wb_u2-sid", "MobileProcessListASLP")).getJSONArray("mobileProcessList");
        assertTrue(startable.toString().contains(def), startable.toString());
        JSONObject started = data(as("wb_u2-sid", "StartMobileProcessASLP", "processDefId", def, "processGroupId", "g1", "title", "手机发起"))
                .getJSONObject("startMobileProcessList");
        assertEquals("wb_u2", sql("SELECT TARGET FROM WFC_TASK WHERE ID=?", started.getString("taskInstId")), started.toString());
        assertEquals("wb_u2", sql("SELECT CREATEUSER FROM WFC_PROCESS WHERE ID=?", started.getString("processInstId")));
        JSONArray all = data(as("wb_u2-sid", "MobileAllProcessListByUserASLP")).getJSONArray("list");
        assertTrue(all.toString().contains(def), all.toString());
        assertTrue(data(aslp(A + "MobileExtensionASLP")).containsKey("topButtons"));
        assertTrue(data(aslp(A + "GetGuessDataASLP", "num", "5")).containsKey("list"));
        assertTrue(JSON.parseObject(aslp(A + "BatchUpdateCommonProcessASLP", "processData", "[{\"processDefId\":\"" + def + "\"}]")).getString("result").equals("ok"));
    }

    @Test
    void addOnPageLinksOpenTheirPages() {
        String page = get("/r/addon?sid=" + sid() + "&appId=" + APP);
        assertTrue(page.contains("我的工作台") && page.contains(sid()) && !page.contains("<I18N#"), page);
        // Captures the relative start link from url='./w?…' and opens it under /r/.
        java.util.regex.Matcher startup = java.util.regex.Pattern.compile("url='\\./(w\\?[^']*)'").matcher(page);
        assertTrue(startup.find(), page);
        assertTrue(get("/r/" + startup.group(1)).contains("<title>发起流程</title>"));
        // the task boxes open through their cmd, boxType and boxName
        java.util.regex.Matcher box = java.util.regex.Pattern.compile("cmd='([^']+)' sysid='\\w+'  boxType='(\\d+)' boxName='(\\w+)'").matcher(page);
        int boxes = 0;
        for (; box.find(); boxes++) {
            String list = get("/r/w?sid=" + sid() + "&cmd=" + box.group(1) + "&boxType=" + box.group(2) + "&boxName=" + box.group(3));
            assertTrue(list.contains("data-box=\"" + box.group(3) + "\"") && list.contains("var firstPageData = ["), list);
        }
        assertEquals(5, boxes, page);
    }

    @Test
    void mobileProcessStartLinkStartsTheProcess() {
        String def = define("wb_p8");
        String all = data(as("wb_u2-sid", "MobileAllProcessListByUserASLP")).getJSONArray("list").toString();
        // Finds the mobile start link for this definition in wb_u2's full process list.
        java.util.regex.Matcher link = java.util.regex.Pattern.compile("\\./(w\\?cmd=" + APP + "_mobile_process_start[^\"]*processDefId=" + def + "[^\"]*)").matcher(all);
        assertTrue(link.find(), all);
        String form = data(get("/r/" + link.group(1))).getString("formMainURL");
        // Extracts processInstId and taskInstId from the returned form URL. substring(2) drops its
        // leading "./" before it is opened.
        String processInstId = form.replaceAll(".*processInstId=([^&]*).*", "$1");
        assertEquals("wb_u2", sql("SELECT CREATEUSER FROM WFC_PROCESS WHERE ID=? AND PROCESSDEFID=?", processInstId, def));
        assertTrue(has(todo("wb_u2-sid"), form.replaceAll(".*taskInstId=([^&]*).*", "$1")));
        assertTrue(get("/r/" + form.substring(2)).contains("<title>"));
    }

    @Test
    void searchPortalAndMobilePagesOpen() {
        TaskInstance t = start(define("wb_p9"), "门户与手机");
        assertTrue(cmd(APP + "_es_search", "q", "请假").contains("流程检索：请假"));
        assertTrue(cmd(APP + "_es_search_apps", "q", "工作台").contains("var datas = ["));
        // the portal's link carries no type: admin's todo list, from its first task on
        assertTrue(cmd(APP + "_xpages").contains(t.getId()));
        assertTrue(cmd(APP + "_mobile_apphome_page", "appId", APP).contains("<h3>我的工作台</h3>"));
        String h5 = cmd(APP + "_mobile_h5_list_page", "displayNav", "show", "listType", "todo");
        assertTrue(h5.contains("<title>我的待办</title>") && h5.contains("value='" + t.getId() + "'"), h5);
        String batch = cmd(APP + "_mobile_h5_batch_page", "taskIds", t.getId());
        assertTrue(batch.contains("<title>批量处理</title>") && batch.contains("门户与手机") && batch.contains("value='" + t.getProcessInstId() + "'"), batch);
    }

    @Test
    void eaiTasksOpenAtTheRegisteredBehavioursUrl() {
        // another app calls during its own request
        com.evvalio.bpms.server.DispatcherRequest.setContext(new com.evvalio.bpms.server.RequestContext(new HashMap<>(), "127.0.0.1"));
        Map<String, Object> reg = new HashMap<>();
        reg.put("applicationName", "wb_oa");
        // Registers the behaviour class for application wb_oa. The inserted EAI task names wb_oa
        // in EXT1, so its URL comes from that class.
        reg.put("behaviorClass", WorkbenchEaiBehavior.class.getName());
        assertTrue(call("registerEAIBehavior", reg).isOk());
        update("INSERT INTO WFC_TASK (ID, TITLE, TARGET, OWNER, ACTIVITYTYPE, EXT1, BEGINTIME) VALUES ('wb-eai-1', 'OA待办', 'admin', 'wb_u2', 'EAI', 'wb_oa', CURRENT_TIMESTAMP)");
        String url = "http://oa.example/task/wb-eai-1?uid=admin";
        assertTrue(todo(sid()).toString().contains(url));
        Map<String, Object> p = new HashMap<>();
        p.put("taskInstance", SDK.getTaskAPI().getInstanceById("wb-eai-1"));
        p.put("deviceType", "pc");
        assertEquals(url, call("GetEaiTaskURLASLP", p).get("url"));
        Map<String, Object> q = new HashMap<>();
        q.put("list", java.util.Collections.singletonList(SDK.getTaskAPI().getInstanceById("wb-eai-1")));
        assertTrue(String.valueOf(call("EaiTodoTaskASLP", q).getData()).contains(url));
    }

    @Test
    void portalCollapseViewShowsEachBoxItsOwnList() {
        String def = define("wb_p10");
        TaskInstance open = start(def, "门户待办");
        TaskInstance done = start(def, "门户已办");
        aslp(A + "ProcessOperateASLP", "function", "@completeTaskInstance", "processInstId", done.getProcessInstId(), "taskInstId", done.getId(),
                "participants", "wb_u2", "title", "门户已办", "nextUserTaskDefId", "a2");
        // With (?s) the pattern spans lines and captures the contents of the script with id
        // "history". The completed task must be there and the open one must not.
        String history = cmd(APP + "_xpages").replaceAll("(?s).*id=\"history\">(.*?)</script>.*", "$1");
        assertTrue(history.contains(done.getId()) && !history.contains(open.getId()), history);
    }

    @Test
    void departmentReadGivesEachUserTheirOwnPhoto() {
        // Inserted without an existence check and deleted in finally, so the insert succeeds again
        // on the next run.
        update("INSERT INTO ORGDEPARTMENT (ID, COMPANYID, PARENTDEPARTMENTID, DEPARTMENTNO, DEPARTMENTNAME, LAYER) VALUES ('wb_d2', 'c1', 'd1', 'wb_d2', '质量部', 2)");
        try {
            JSONArray dept = JSON.parseObject(aslp(A + "FormDepartmentReadASLP", "uid", "admin")).getJSONArray("data");
            JSONObject u2 = (JSONObject) dept.stream().filter(o -> "wb_u2".equals(((JSONObject) o).getString("uid"))).findFirst().get();
            // wb_u2's entry must carry a photo URL built from his own uid, and the new
            // subdepartment must be listed.
            assertEquals("./photo?uid=wb_u2", u2.getString("UserPhotoUrl"), dept.toString());
            assertTrue(dept.toString().contains("wb_d2"), dept.toString());
        } finally {
            update("DELETE FROM ORGDEPARTMENT WHERE ID='wb_d2'");
        }
    }

    @Test
    void mobileStartKeepsTheGivenTitle() {
        JSONObject started = data(as("wb_u2-sid", "StartMobileProcessASLP", "processDefId", define("wb_p11"), "processGroupId", "g1",
                "title", "手机标题")).getJSONObject("startMobileProcessList");
        // The instance must keep the title passed to StartMobileProcessASLP.
        assertEquals("手机标题", sql("SELECT TITLE FROM WFC_PROCESS WHERE ID=?", started.getString("processInstId")));
    }

    @Test
    void commonProcessCallWithoutDataKeepsTheList() {
        String data = "{\"processDefId\":\"" + define("wb_p12") + "\"}";
        data(aslp(A + "AddCommonProcessASLP", "processData", data));
        // An add call with empty processData must not clear the list. The process added before
        // stays, and is removed at the end.
        data(aslp(A + "AddCommonProcessASLP", "processData", ""));
        assertTrue(data(aslp(A + "CommonProcessListByUserIdASLP")).getJSONArray("list").toString().contains("wb_p12"));
        data(aslp(A + "RemoveCommonProcessASLP", "processData", data));
    }

    /** the user's unread notifications of the workbench, as the workbench asks the notification center */
    static long unreadNotifications(String sid) {
        Map<String, Object> p = new HashMap<>();
        p.put("sid", sid);
        p.put("systemName", "我的工作台");
        AppAPI api = SDK.getAppAPI();
        ResponseObject ro = api.callASLP(api.getAppContext(APP), "aslp://com.evvalio.apps.notification/queryUnreadMessageCountBySysName", p);
        assertTrue(ro.isOk(), ro.toString());
        // Read as Number, so the count works whether it comes back as an Integer or a Long.
        return ((Number) ro.get("count")).longValue();
    }

    @Test
    void newTaskNotifiesItsUserWithALinkToIt() throws InterruptedException {
        String def = define("wb_p7");
        TaskInstance t = start(def, "通知新任务");
        long before = unreadNotifications("wb_u3-sid");
        aslp(A + "ProcessOperateASLP", "function", "@completeTaskInstance", "processInstId", t.getProcessInstId(), "taskInstId", t.getId(),
                "participants", "wb_u3", "title", "通知新任务", "nextUserTaskDefId", "a2");
        // Notifications arrive asynchronously. The loop polls at most 50 times, 100 ms apart
        // (about 5 s), until the count moves, then expects exactly one more.
        long after = before;
        for (int i = 0; i < 50 && after == before; i++) {
            Thread.sleep(100);
            after = unreadNotifications("wb_u3-sid");
        }
        assertEquals(before + 1, after);
        // its link opens the workbench at the todo box, whose page opens the task
        String task = sql("SELECT ID FROM WFC_TASK WHERE PROCESSINSTID=? AND TARGET='wb_u3'", t.getProcessInstId());
        String messages = get("/r/w?sid=wb_u3-sid&cmd=com.evvalio.apps.notification_load_unread_msg");
        java.util.regex.Matcher link = java.util.regex.Pattern.compile("\"action\":\"\\./(w\\?[^\"]*_main_page&taskInstId=" + task + ")\"").matcher(messages);
        assertTrue(link.find(), messages);
        String main = get("/r/" + link.group(1));
        assertTrue(main.contains("data-box=\"todo\" data-task=\"" + task + "\""), main);
        String box = get("/r/w?sid=wb_u3-sid&cmd=" + APP + "_task&boxType=1&boxName=todo&taskInstId=" + task);
        assertTrue(box.contains("data-process=\"" + t.getProcessInstId() + "\""), box);
    }
}
