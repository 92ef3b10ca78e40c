// Stand-in for the platform: the form's buttons and opinions of a task. A todo task's form offers the
// send (complete) button and, when its user task has an opinion menu, the opinion; a notice only the read one.
package com.evvalio.bpms.form.engine;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.evvalio.bpms.bpmn.engine.cache.util.UserTaskDefUtil;
import com.evvalio.bpms.bpmn.engine.model.def.UserTaskModel;
import com.evvalio.bpms.bpmn.engine.model.def.ext.CommentModel;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.ProcessInstance;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.TaskInstance;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.sdk.local.api.TaskAPI;

public class FormAPIManager {
    private static final FormAPIManager INSTANCE = new FormAPIManager();

    public static FormAPIManager getInstance() {
        return INSTANCE;
    }

    public String getFormSysButtonsJSON(UserContext me, ProcessInstance pi, TaskInstance task, UserTaskModel model, int openState) {
        JSONArray buttons = new JSONArray();
        if (task.getState() == TaskAPI.STATE_NOTICE) {
            buttons.add(button("READ", "已阅"));
        } else if (openState != 0) {
            buttons.add(button("SAVE", "保存"));
            buttons.add(button("COMPLETE", "办理"));
            if (!model.getOpinionList().isEmpty()) {
                buttons.add(button("COMMENT", "审核"));
            }
            buttons.add(button("CC", "传阅"));
            buttons.add(button("ADHOC", "沟通"));
            buttons.add(button("DELEGATE", "转办"));
        }
        return buttons.toJSONString();
    }

    private static JSONObject button(String id, String name) {
        JSONObject o = new JSONObject(true);
        o.put("id", id);
        o.put("name", name);
        return o;
    }

    /** the opinions given on the instance's done tasks, oldest first */
    public String getHistoryOpinionJSON(UserContext me, String processInstId) {
        JSONArray a = new JSONArray();
        a.addAll(DBSql.query("SELECT C.*, T.ACTIVITYDEFID FROM WFC_COMMENT C LEFT JOIN WFH_TASK T ON T.ID=C.TASKINSTID "
                + "WHERE C.PROCESSINSTID=? AND C.ISHISTORY=1 ORDER BY C.CREATETIME", (rs, n) -> {
                    JSONObject o = new JSONObject(true);
                    o.put("id", rs.getString("ID"));
                    o.put("taskInstId", rs.getString("TASKINSTID"));
                    o.put("activityDefId", rs.getString("ACTIVITYDEFID"));
                    o.put("actionName", rs.getString("ACTIONNAME"));
                    o.put("msg", rs.getString("MSG"));
                    o.put("createUser", rs.getString("CREATEUSER"));
                    o.put("createTime", String.valueOf(rs.getTimestamp("CREATETIME")));
                    return o;
                }, processInstId));
        return a.toJSONString();
    }

    /** the opinion menu of the user task */
    public String getUserTaskCommentList(String processDefId, String processInstId, String activityDefId) {
        JSONArray a = new JSONArray();
        for (CommentModel c : UserTaskDefUtil.getOpinionList(processDefId, activityDefId)) {
            JSONObject o = new JSONObject(true);
            o.put("id", c.getId());
            o.put("actionName", c.getActionName());
            o.put("isDefault", c.isDefault());
            a.add(o);
        }
        return a.toJSONString();
    }

    /** the form page of the task (as FormAPI.getFormMainPage) */
    public String getFormPage(UserContext me, ProcessInstance pi, TaskInstance task, int openState, int currentPage) {
        return com.evvalio.sdk.local.SDK.getFormAPI().getFormMainPage(me, pi.getId(), task == null ? null : task.getId(), openState);
    }
}
