/*
 * Exercises the workbench's rules and error paths over HTTP, against the one host that
 * HostTestSupport keeps per test JVM. Each test defines its own processes, then drives them
 * through aslp and cmd calls in the admin session. It checks either the msg or result field of the
 * JSON reply, or rows read straight from the database with sql. Every test shares one in-memory
 * database, so rows a test leaves behind stay visible to later tests.
 */
package com.evvalio.apps.workbench;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.TaskInstance;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.HashMap;
import java.util.Map;

import static com.evvalio.apps.workbench.WorkbenchJobsTest.A;
import static com.evvalio.apps.workbench.WorkbenchJobsTest.call;
import static com.evvalio.apps.workbench.WorkbenchJobsTest.data;
import static com.evvalio.apps.workbench.WorkbenchJobsTest.define;
import static com.evvalio.apps.workbench.WorkbenchJobsTest.has;
import static com.evvalio.apps.workbench.WorkbenchJobsTest.start;
import static com.evvalio.apps.workbench.WorkbenchJobsTest.todo;
import static com.evvalio.host.HostTestSupport.aslp;
import static com.evvalio.host.HostTestSupport.cmd;
import static com.evvalio.host.HostTestSupport.sql;
import static com.evvalio.host.HostTestSupport.sid;
import static com.evvalio.host.HostTestSupport.update;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The rules, branches and error paths that the workbench's jobs rest on. */
class WorkbenchRulesTest {

    /**
     * JUnit 5 runs this once before any test, which is why it must be static; the users it sets up
     * are shared by every test below.
     */
    @BeforeAll
    static void users() {
        WorkbenchJobsTest.users();
    }

    /**
     * Prepends A to the name, passes the name-value pairs to HostTestSupport.aslp as the admin and
     * parses the whole reply, so callers can read msg or result off the top-level object.
     */
    static JSONObject answer(String name, String... params) {
        return JSON.parseObject(aslp(A + name, params));
    }

    @Test
    void delegationOfListedProcessesCoversOnlyThose() {
        String covered = define("wb_r_p1");
        String other = define("wb_r_p2");
        Map<String, Object> p = new HashMap<>();
        p.put("sid", "wb_u2-sid");
        p.put("delegateUser", "wb_u3");
        p.put("delegateReason", "只委托一个流程");
        // The window opens a minute back so the delegation is already in force when the tasks are
        // created, and it closes 86,400,000 ms (one day) later.
        p.put("beginTime", System.currentTimeMillis() - 60_000L);
        p.put("endTime", System.currentTimeMillis() + 86_400_000L);
        // Scope type "1" with only the covered definition's id in scopeArray; the assertions below
        // expect tasks of the other definition to stay with wb_u2.
        p.put("scopeType", "1");
        p.put("scopeArray", covered);
        assertTrue(call("DelegateCreateASLP", p).isOk());
        TaskInstance in = start(covered, "范围内");
        TaskInstance out = start(other, "范围外");
        // Each process gets a task on a2 for wb_u2, the applicant of the delegation; get(0) takes
        // the first task created.
        String pIn = com.evvalio.sdk.local.SDK.getTaskAPI().createUserTaskInstance(com.evvalio.sdk.local.SDK.getProcessQueryAPI()
                .detailById(in.getProcessInstId()), in.getId(), "a2", "admin", "wb_u2", "范围内", 1).get(0).getId();
        String pOut = com.evvalio.sdk.local.SDK.getTaskAPI().createUserTaskInstance(com.evvalio.sdk.local.SDK.getProcessQueryAPI()
                .detailById(out.getProcessInstId()), out.getId(), "a2", "admin", "wb_u2", "范围外", 1).get(0).getId();
        JSONArray delegate = todo("wb_u3-sid");
        assertTrue(has(delegate, pIn));
        assertFalse(has(delegate, pOut));
        // Removes wb_u2's delegation so later tests on the shared database do not run with it in
        // force.
        update("DELETE FROM WFC_DELEGATION WHERE APPLICANTUSER='wb_u2'");
    }

    @Test
    void delegationToAnUnknownUserIsRefused() {
        Map<String, Object> p = new HashMap<>();
        p.put("delegateUser", "nobody_here");
        p.put("beginTime", 0L);
        p.put("endTime", 1L);
        // No beginTime/endTime check is reached; the unknown delegate account is refused first.
        assertEquals("代理人账户不存在", call("DelegateCreateASLP", p).getMsg());
    }

    @Test
    void processOperateChecksFunctionAndParticipants() {
        TaskInstance t = start(define("wb_r_p3"), "规则");
        // An unknown function name is rejected before the process or task is looked at.
        assertEquals("function未找到", answer("ProcessOperateASLP", "function", "@nosuch", "processInstId", t.getProcessInstId(),
                "taskInstId", t.getId()).getString("msg"));
        assertEquals("存在不合法的用户地址", answer("ProcessOperateASLP", "function", "@completeTaskInstance", "processInstId",
                t.getProcessInstId(), "taskInstId", t.getId(), "participants", "nobody_here", "title", "规则", "nextUserTaskDefId", "a2")
                .getString("msg"));
        assertTrue(has(todo(sid()), t.getId()));
        assertTrue(answer("ProcessOperateASLP", "function", "@getNextActivityDefId", "processInstId", "no-such-process",
                "taskInstId", t.getId()).getString("msg").startsWith("流程已经被删除"));
        // the next user task and its participants
        JSONObject next = data(aslp(A + "ProcessOperateASLP", "function", "@getNextActivityDefId", "processInstId", t.getProcessInstId(),
                "taskInstId", t.getId()));
        // After a1 the next user task is a2, and its first participant is wb_u2.
        assertEquals("a2", next.getString("nextUserTaskActivityDefId"));
        assertEquals("wb_u2", next.getJSONArray("participants").getJSONObject(0).getString("uid"));
    }

    @Test
    void formButtonsNeedANumericOpenState() {
        TaskInstance t = start(define("wb_r_p3"), "按钮");
        // A non-numeric openState is refused first; the next call passes a numeric state, so it
        // fails later, on the missing node definition instead.
        assertEquals("任务打开状态不是一个数字，不允许操作", answer("FormButtonsASLP", "processInstId", t.getProcessInstId(), "taskInstId",
                t.getId(), "activityDefId", "a1", "openState", "x").getString("msg"));
        assertEquals("该任务的节点定义信息不存在", answer("FormButtonsASLP", "processInstId", t.getProcessInstId(), "taskInstId",
                t.getId(), "activityDefId", "no-such", "openState", "1").getString("msg"));
    }

    @Test
    void todoTitleFilterAndHistoryShowsOnlyCompletedTasks() {
        String def = define("wb_r_p4");
        TaskInstance a = start(def, "报销甲");
        TaskInstance b = start(def, "出差乙");
        // The title filter matches "报销甲" only, so task b with the other title is left out.
        JSONArray filtered = data(aslp(A + "TodoTask", "start", "0", "limit", "50", "title", "报销甲")).getJSONArray("taskList");
        assertTrue(has(filtered, a.getId()));
        assertFalse(has(filtered, b.getId()));
        // a task handed to another user is closed, but is not a done task of admin's
        aslp(A + "FormDelegateTaskASLP", "participant", "wb_u2", "delegateOpinion", "转办", "taskInstId", b.getId());
        // Handing b to wb_u2 sets its history row's CONTROLSTATE to "delegate". The task is closed
        // but must not appear in admin's done list.
        assertEquals("delegate", com.evvalio.host.HostTestSupport.sql("SELECT CONTROLSTATE FROM WFH_TASK WHERE ID=?", b.getId()));
        assertFalse(has(data(aslp(A + "HistoryTaskASLP", "start", "0", "limit", "50")).getJSONArray("taskList"), b.getId()));
    }

    @Test
    void commentsNeedData() {
        // An empty commentInfos is refused; a task id that does not exist gives result "error".
        assertEquals("审核菜单数据未传入", answer("UserTaskCommentSaveASLP", "commentInfos", "").getString("msg"));
        assertEquals("error", answer("UserTaskCommentASLP", "taskInstId", "no-such-task").getString("result"));
    }

    @Test
    void addingACommonProcessTwiceRemovesIt() {
        String def = define("wb_r_p5");
        String d = "{\"processDefId\":\"" + def + "\"}";
        // The first add puts exactly one entry for def in commonData; the same call again removes
        // it.
        assertEquals(1, data(aslp(A + "AddCommonProcessASLP", "processData", d)).getJSONArray("commonData").stream()
                .filter(o -> def.equals(((JSONObject) o).getString("processDefId"))).count());
        assertFalse(data(aslp(A + "AddCommonProcessASLP", "processData", d)).getJSONArray("commonData").toString().contains(def));
    }

    @Test
    void startingAProcessWithoutStartPermissionIsRefused() {
        String def = define("wb_r_p6");
        // Limiting STARTUSERS to wb_u3 leaves admin without start permission.
        update("UPDATE WFC_PROCESSDEF SET STARTUSERS='wb_u3' WHERE ID=?", def);
        JSONObject refused = JSON.parseObject(cmd(WorkbenchJobsTest.APP + "_mobile_process_start", "groupId", "g1", "processDefId", def));
        assertEquals("warning", refused.getString("result"));
        assertTrue(refused.getString("msg").endsWith("没有启动权限"), refused.toString());
        // The refused start created no WFC_PROCESS row for the definition.
        assertEquals("0", sql("SELECT COUNT(*) FROM WFC_PROCESS WHERE PROCESSDEFID=?", def));
    }

    @Test
    void theLinkOfADoneTaskOpensTheHistoryBox() {
        TaskInstance t = start(define("wb_r_p7"), "已办");
        // Completing a1 toward a2 for wb_u2 makes it one of admin's done tasks, which the main
        // page must link into the history box.
        aslp(A + "ProcessOperateASLP", "function", "@completeTaskInstance", "processInstId", t.getProcessInstId(), "taskInstId", t.getId(),
                "participants", "wb_u2", "title", "已办", "nextUserTaskDefId", "a2");
        String main = cmd(WorkbenchJobsTest.APP + "_main_page", "taskInstId", t.getId(), "boxName", "history");
        assertTrue(main.contains("data-box=\"history\" data-task=\"" + t.getId() + "\""), main);
    }

    @Test
    void aDelegationRequestNotApprovedSavesNothing() {
        TaskInstance apply = com.evvalio.sdk.local.SDK.getProcessAPI().start(com.evvalio.sdk.local.SDK.getProcessAPI()
                .createProcessInstance("obj_workbench_delegation", "wb_u3", "")).fetchActiveTasks().get(0);
        // The delegation form row is bound to the request's process through BINDID, with scope "0"
        // and its dates.
        update("INSERT INTO BO_ACT_WORKBENCH_DELEGATION (ID, BINDID, APPLICANTUSER, DELEGATEUSER, SCOPETYPE, BEGIN_TIME, END_TIME) "
                + "VALUES (?,?,'wb_u3','wb_u2','0','2026-01-01','2099-12-31')", apply.getProcessInstId(), apply.getProcessInstId());
        com.evvalio.sdk.local.SDK.getTaskAPI().closeTask(apply, "complete", "wb_u3");
        // After the applicant's task closes, admin gets the approval task.
        TaskInstance approve = com.evvalio.sdk.local.SDK.getTaskAPI().createUserTaskInstance(com.evvalio.sdk.local.SDK.getProcessQueryAPI()
                .detailById(apply.getProcessInstId()), apply.getId(), "obj_workbench_delegation_approve", "wb_u3", "admin", "委托", 1).get(0);
        JSONObject comment = new JSONObject();
        comment.put("commentId", "wb-comment-no");
        // The approver's opinion is "不通过"; isCommentCreate marks it as a new comment.
        comment.put("commentOption", "不通过");
        comment.put("processInstId", apply.getProcessInstId());
        comment.put("taskInstId", approve.getId());
        comment.put("isCommentCreate", true);
        aslp(A + "UserTaskCommentSaveASLP", "commentInfos", "[" + comment + "]");
        assertEquals("ok", answer("ProcessOperateASLP", "function", "@getNextActivityDefId", "processInstId", apply.getProcessInstId(),
                "taskInstId", approve.getId()).getString("result"));
        // With the request not approved, no WFC_DELEGATION row exists for wb_u3, even though the
        // request itself carried on normally.
        assertEquals("0", com.evvalio.host.HostTestSupport.sql("SELECT COUNT(*) FROM WFC_DELEGATION WHERE APPLICANTUSER='wb_u3'"));
    }
}
