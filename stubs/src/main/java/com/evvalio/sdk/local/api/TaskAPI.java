// Stand-in for the platform: the process engine's tasks are not rebuilt. A task instance is a row of
// WFC_TASK; a done one is moved to WFH_TASK. The engine makes tasks at the user tasks of a definition
// (WFC_ACTIVITYDEF, in ACTIVITYNO order), marks the delegate of an active delegation on a new task
// (WFC_DELEGATION) and hands TASK_CREATE / TASK_COMPLETE / TASK_DELETE to the registered process public
// event listeners.
package com.evvalio.sdk.local.api;

import com.evvalio.bpms.bpmn.engine.cache.util.ProcessDefUtil;
import com.evvalio.bpms.bpmn.engine.core.delegate.SimulationPath;
import com.evvalio.bpms.bpmn.engine.model.def.ActivityModel;
import com.evvalio.bpms.bpmn.engine.model.def.UserTaskModel;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.HistoryTaskInstance;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.ProcessInstance;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.TaskInstance;
import com.evvalio.bpms.org.cache.UserCache;
import com.evvalio.bpms.org.model.UserModel;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.UUIDGener;
import com.evvalio.exception.AWSObjectNotFindException;
import com.evvalio.host.HostRegistry;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

public class TaskAPI {
    /** the parent task id of a process's first task */
    public static final String NO_PARENT = "00000000-0000-0000-0000-000000000000";
    public static final int STATE_TODO = 1;
    public static final int STATE_NOTICE = 2;
    public static final int STATE_ADHOC = 11;

    /** an active task, else the done one, else null (as the platform answers it; getActiveInstance: active only) */
    public TaskInstance getInstanceById(String taskInstId) {
        return getTaskInstance(taskInstId);
    }

    /** an active task (a row of WFC_TASK), else null */
    public TaskInstance getActiveInstance(String taskInstId) {
        List<TaskInstance> l = DBSql.query("SELECT * FROM WFC_TASK WHERE ID=?", TaskInstance::of, taskInstId);
        return l.isEmpty() ? null : l.get(0);
    }

    /** an active task, else the done one, else null */
    public TaskInstance getTaskInstance(String taskInstId) {
        TaskInstance t = getActiveInstance(taskInstId);
        if (t == null) {
            List<HistoryTaskInstance> h = DBSql.query("SELECT * FROM WFH_TASK WHERE ID=?", HistoryTaskInstance::of, taskInstId);
            t = h.isEmpty() ? null : h.get(0);
        }
        return t;
    }

    public TaskQueryAPI query() {
        return new TaskQueryAPI();
    }

    /** makes a task of the activity for each uid of the space- or comma-separated list */
    public List<TaskInstance> createUserTaskInstance(ProcessInstance pi, String parentTaskInstId, String activityDefId, String owner,
            String targets, String title, int state) {
        List<TaskInstance> made = new ArrayList<>();
        for (String uid : targets.trim().split("[ ,]+")) {
            UserModel user = UserCache.getModel(uid);
            if (uid.isEmpty() || user == null) {
                continue;
            }
            UserModel ownerModel = UserCache.getModel(owner);
            String id = UUIDGener.getUUID();
            Timestamp now = new Timestamp(System.currentTimeMillis());
            DBSql.update("INSERT INTO WFC_TASK (ID, TITLE, TARGET, PROCESSINSTID, PROCESSDEFID, PROCESSGROUPID, ACTIVITYDEFID, OWNER, "
                    + "OWNERDEPTID, DELEGATEUSER, TASKSTATE, BEGINTIME, PARENTTASKINSTID) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)",
                    id, title == null || title.isEmpty() ? pi.getTitle() : title, uid, pi.getId(), pi.getProcessDefId(),
                    pi.getProcessGroupId(), activityDefId, owner, ownerModel == null ? null : ownerModel.getDepartmentId(),
                    state == STATE_NOTICE ? null : delegateOf(uid, pi.getProcessDefId(), now), state, now,
                    parentTaskInstId == null ? NO_PARENT : parentTaskInstId);
            TaskInstance t = getActiveInstance(id);
            made.add(t);
            com.evvalio.bpms.form.engine.FormEngine.fireTaskEvent("taskAfterCreate", t, pi, owner);
            HostRegistry.fireProcessEvent("TASK_CREATE", t, pi, owner);
        }
        return made;
    }

    /** the delegates (space-separated) of the uid's delegations that are in force and cover the process, or null */
    static String delegateOf(String uid, String processDefId, Timestamp at) {
        List<String> l = DBSql.query("SELECT DELEGATEUSER FROM WFC_DELEGATION D WHERE APPLICANTUSER=? AND BEGINTIME<=? AND ENDTIME>=? "
                + "AND DELEGATEUSER<>APPLICANTUSER AND (SCOPETYPE IS NULL OR SCOPETYPE='0' OR EXISTS (SELECT 1 FROM WFC_DELEGATION_SCOPE S "
                + "WHERE S.DELEGATIONID=D.ID AND S.RESOURCEID=?))", (rs, n) -> rs.getString(1), uid, at, at, processDefId);
        return l.isEmpty() ? null : String.join(" ", l);
    }

    /** moves the task to WFH_TASK with the control state (complete, delete, undo) */
    public HistoryTaskInstance closeTask(TaskInstance task, String controlState, String uid) {
        DBSql.update("INSERT INTO WFH_TASK SELECT * FROM WFC_TASK WHERE ID=?", task.getId());
        DBSql.update("UPDATE WFH_TASK SET ENDTIME=?, CONTROLSTATE=? WHERE ID=?", new Timestamp(System.currentTimeMillis()),
                controlState, task.getId());
        DBSql.update("DELETE FROM WFC_TASK WHERE ID=?", task.getId());
        DBSql.update("UPDATE WFC_COMMENT SET ISHISTORY=1 WHERE TASKINSTID=?", task.getId());
        HistoryTaskInstance done = (HistoryTaskInstance) getTaskInstance(task.getId());
        HostRegistry.fireProcessEvent("complete".equals(controlState) ? "TASK_COMPLETE" : "TASK_DELETE", done,
                new ProcessQueryAPI().detailById(task.getProcessInstId()), uid);
        return done;
    }

    /** the task as read by its user */
    public void readTask(String taskInstId) {
        DBSql.update("UPDATE WFC_TASK SET READSTATE=1, READTIME=? WHERE ID=? AND READSTATE=0", new Timestamp(System.currentTimeMillis()),
                taskInstId);
    }

    /** the activities after the task's one, in order */
    public List<SimulationPath> simulationNextPath(UserContext uc, ProcessInstance pi, TaskInstance task) {
        List<SimulationPath> next = new ArrayList<>();
        ActivityModel current = ProcessDefUtil.getActivityModel(pi.getProcessDefId(), task.getActivityDefId());
        for (ActivityModel a : ProcessDefUtil.getActivityModels(pi.getProcessDefId())) {
            if (current == null || a.getNo() > current.getNo()) {
                next.add(new SimulationPath(a.getId(), a instanceof UserTaskModel ? "userTask" : a.getProcessElemenetType()));
            }
        }
        return next;
    }

    /** the participants (uids, space-separated) of the user task; PARTICIPANTS "@class:<class>" names a human performer that gives them */
    public String getParticipants(String uid, String processInstId, String taskInstId, String userTaskDefId) {
        ProcessInstance pi = new ProcessQueryAPI().detailById(processInstId);
        UserTaskModel m = pi == null ? null : ProcessDefUtil.getUserTaskModel(pi.getProcessDefId(), userTaskDefId);
        if (m != null && m.getParticipants().trim().startsWith("@class:")) {
            // a human performer names the participants
            try {
                Object performer = Class.forName(m.getParticipants().trim().substring(7)).getDeclaredConstructor().newInstance();
                String users = ((com.evvalio.bpms.bpmn.engine.performer.HumanPerformerInterface) performer).getHumanPerformer(UserContext.fromUID(uid), pi,
                        taskInstId == null ? null : getTaskInstance(taskInstId), m, new java.util.HashMap<>());
                return users == null ? "" : users.trim();
            } catch (ReflectiveOperationException e) {
                throw new AWSObjectNotFindException("办理人类无法创建:" + m.getParticipants());
            }
        }
        return m == null ? "" : m.getParticipants().trim();
    }

    /** ad hoc tasks (consult) of the task's process for the users */
    public List<TaskInstance> createUserAdHocTaskInstance(ProcessInstance pi, TaskInstance task, UserContext uc, String uids, int type,
            String title) {
        if (pi == null || task == null) {
            throw new AWSObjectNotFindException("流程实例或任务不存在");
        }
        return createUserTaskInstance(pi, task.getId(), task.getActivityDefId(), uc.getUID(), uids, title, STATE_ADHOC);
    }

    /** deletes the user's task; false when the task is not there or not the user's */
    public boolean deleteTask(String taskInstId, String uid) {
        TaskInstance t = getActiveInstance(taskInstId);
        if (t == null || !(uid.equals(t.getTarget()) || uid.equals(t.getOwner()))) {
            return false;
        }
        closeTask(t, "delete", uid);
        return true;
    }

    public void completeEAITask(String taskInstId) {
        TaskInstance t = getActiveInstance(taskInstId);
        if (t != null) {
            closeTask(t, "complete", t.getTarget());
        }
    }

    /** takes back a done task: the tasks made after it are deleted and it is made again for its user */
    public TaskInstance undoTask(String taskInstId, String uid, String reason) {
        TaskInstance done = getTaskInstance(taskInstId);
        if (done == null || !done.isHistoryTask() || !uid.equals(done.getTarget())) {
            throw new AWSObjectNotFindException("任务不存在或不能收回:" + taskInstId);
        }
        for (TaskInstance next : new TaskQueryAPI().addQuery("PARENTTASKINSTID =", taskInstId).list()) {
            closeTask(next, "delete", uid);
        }
        DBSql.update("UPDATE WFH_TASK SET CONTROLSTATE='undo' WHERE ID=?", taskInstId);
        ProcessInstance pi = new ProcessQueryAPI().detailById(done.getProcessInstId());
        return createUserTaskInstance(pi, done.getParentTaskInstId(), done.getActivityDefId(), done.getOwner(), uid, done.getTitle(),
                done.getState()).get(0);
    }

    /** completes the user's task (its row moves to WFH_TASK); false when it is not there */
    public boolean completeTask(String taskInstId, String uid) {
        TaskInstance t = getActiveInstance(taskInstId);
        if (t == null) {
            return false;
        }
        closeTask(t, "complete", uid);
        return true;
    }

    /** whether the opinion chosen on the task (its WFC_COMMENT) is that action */
    public boolean isChoiceActionMenu(TaskInstance task, String actionName) {
        return task != null && actionName != null && actionName.equals(DBSql.getString("SELECT ACTIONNAME FROM WFC_COMMENT WHERE TASKINSTID=?", task.getId()));
    }
}
