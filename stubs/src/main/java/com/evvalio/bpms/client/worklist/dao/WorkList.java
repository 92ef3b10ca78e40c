// Stand-in for the platform: the portal's work list. History is one table here (no archives); a task can
// be removed by its own user when it is the process's first task.
package com.evvalio.bpms.client.worklist.dao;

import com.evvalio.bpms.bpmn.engine.model.run.delegate.TaskInstance;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.sdk.local.api.TaskAPI;

import java.util.Date;

public class WorkList {

    public static String[] getSADArchive() {
        return new String[0];
    }

    public static boolean canRemove(TaskInstance task) {
        return task != null && TaskAPI.NO_PARENT.equals(task.getParentTaskInstId());
    }

    /** the user's tasks of an app as JSON (boxType 1 todo, 2 notice, else history) */
    public String getSearchData(UserContext me, String appId, int start, int limit, String processGroupId, int boxType, String title,
            String owner, Date begin, Date end, String iobd, String ior, String ios, String ioc, boolean isApp) {
        com.evvalio.bpms.commons.query.Query<?, ? extends TaskInstance> q = boxType == 1
                ? new com.evvalio.sdk.local.api.TaskQueryAPI().target(me.getUID()).userTaskOfWorking()
                : boxType == 2 ? new com.evvalio.sdk.local.api.TaskQueryAPI().target(me.getUID()).userTaskOfNotification()
                : new com.evvalio.sdk.local.api.HistoryTaskQueryAPI().target(me.getUID()).userTask();
        if (processGroupId != null && !processGroupId.isEmpty()) {
            q.processGroupId(processGroupId);
        }
        if (title != null && !title.isEmpty()) {
            q.titleLike("%" + title + "%");
        }
        return com.alibaba.fastjson.JSON.toJSONString(q.listPage(start, limit));
    }
}
