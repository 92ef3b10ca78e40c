// Stand-in for the platform: the query of active tasks (rows of WFC_TASK).
package com.evvalio.sdk.local.api;

import com.evvalio.bpms.bpmn.engine.model.run.delegate.TaskInstance;
import com.evvalio.bpms.commons.query.Query;

import java.util.Date;
import java.util.List;

public class TaskQueryAPI extends Query<TaskQueryAPI, TaskInstance> {

    public TaskQueryAPI() {
        super("WFC_TASK", TaskInstance::of);
    }

    private String targetUid;
    private boolean withDelegated;

    public TaskQueryAPI target(String uid) {
        targetUid = uid;
        return this;
    }

    /** the target's own tasks; with supportDelegateTask also those delegated to it (its uid in DELEGATEUSER) */
    @Override
    protected void finish(List<String> where, List<Object> args) {
        if (targetUid != null) {
            where.add(withDelegated ? "TARGET = ? OR CONCAT(' ', DELEGATEUSER, ' ') LIKE ?" : "TARGET = ?");
            args.add(targetUid);
            if (withDelegated) {
                args.add("% " + targetUid + " %");
            }
        }
    }

    public TaskQueryAPI owner(String uid) {
        return addQuery("OWNER =", uid);
    }

    public TaskQueryAPI owner(List<String> uids) {
        return in("OWNER", uids, false);
    }

    public TaskQueryAPI processInstId(String id) {
        return addQuery("PROCESSINSTID =", id);
    }

    public TaskQueryAPI userTask() {
        return addQuery("ACTIVITYTYPE IN ('userTask','EAI')", null);
    }

    /** the tasks to be done: todo and ad hoc, not notices */
    public TaskQueryAPI userTaskOfWorking() {
        return userTask().addQuery("TASKSTATE <> 2", null);
    }

    public TaskQueryAPI userTaskOfNotification() {
        return userTask().addQuery("TASKSTATE =", 2);
    }

    public TaskQueryAPI read(boolean read) {
        return addQuery("READSTATE =", read ? 1 : 0);
    }

    /** begun on or after the date */
    public TaskQueryAPI beginBefore(Date d) {
        return addQuery("BEGINTIME >=", d);
    }

    /** begun on or before the date */
    public TaskQueryAPI beginAfter(Date d) {
        return addQuery("BEGINTIME <=", d);
    }

    /** claim tasks are not kept apart here: a task has one target */
    public TaskQueryAPI supportClaimTask(String uid) {
        return this;
    }

    public TaskQueryAPI supportDelegateTask() {
        withDelegated = true;
        return this;
    }

    public TaskQueryAPI orderByBeginTime() {
        return orderBy("BEGINTIME");
    }
}
