// Stand-in for the platform: the query of done tasks (rows of WFH_TASK).
package com.evvalio.sdk.local.api;

import com.evvalio.bpms.bpmn.engine.model.run.delegate.HistoryTaskInstance;
import com.evvalio.bpms.commons.query.Query;

import java.util.Date;
import java.util.List;

public class HistoryTaskQueryAPI extends Query<HistoryTaskQueryAPI, HistoryTaskInstance> {

    public HistoryTaskQueryAPI() {
        super("WFH_TASK", HistoryTaskInstance::of);
    }

    public HistoryTaskQueryAPI target(String uid) {
        return addQuery("TARGET =", uid);
    }

    public HistoryTaskQueryAPI owner(String uid) {
        return addQuery("OWNER =", uid);
    }

    public HistoryTaskQueryAPI owner(List<String> uids) {
        return in("OWNER", uids, false);
    }

    public HistoryTaskQueryAPI processInstId(String id) {
        return addQuery("PROCESSINSTID =", id);
    }

    public HistoryTaskQueryAPI userTask() {
        return addQuery("ACTIVITYTYPE IN ('userTask','EAI')", null);
    }

    public HistoryTaskQueryAPI userTaskOfWorking() {
        return userTask().addQuery("TASKSTATE <> 2", null);
    }

    public HistoryTaskQueryAPI controlState(String state) {
        return addQuery("CONTROLSTATE =", state);
    }

    public HistoryTaskQueryAPI beginBefore(Date d) {
        return addQuery("BEGINTIME >=", d);
    }

    public HistoryTaskQueryAPI beginAfter(Date d) {
        return addQuery("BEGINTIME <=", d);
    }

    public HistoryTaskQueryAPI orderByBeginTime() {
        return orderBy("BEGINTIME");
    }

    public HistoryTaskQueryAPI parentTaskInstId(String id) {
        return addQuery("PARENTTASKINSTID =", id);
    }

    public HistoryTaskQueryAPI userTaskOfNotification() {
        return userTask().addQuery("TASKSTATE =", 2);
    }
}
