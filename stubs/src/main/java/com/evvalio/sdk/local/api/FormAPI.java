// Stand-in for the platform: the form API; pages come from the form engine stand-in (FormEngine).
package com.evvalio.sdk.local.api;

import com.evvalio.bpms.bpmn.engine.model.run.delegate.ProcessInstance;
import com.evvalio.bpms.form.engine.FormEngine;
import com.evvalio.bpms.server.UserContext;

import java.util.List;

public class FormAPI {
    /** the form page of the instance's main record (openState has no effect in the stand-in) */
    public String getDWFormMainPage(UserContext me, ProcessInstance processInstance, int openState) {
        List<String> bos = FormEngine.getFormBONames(processInstance.getProcessDefId());
        return FormEngine.openForm(me, processInstance, bos.isEmpty() ? "" : bos.get(0), null);
    }

    /** the form page of a task: opening it marks the task read; a notice that is read goes to history */
    public String getFormMainPage(UserContext me, String processInstId, String taskInstId, int openState) {
        ProcessInstance pi = new ProcessQueryAPI().detailById(processInstId);
        if (pi == null) {
            throw new com.evvalio.exception.AWSObjectNotFindException("流程实例不存在:" + processInstId);
        }
        com.evvalio.bpms.bpmn.engine.model.run.delegate.TaskInstance task = com.evvalio.sdk.local.SDK.getTaskAPI().getActiveInstance(taskInstId);
        if (task != null && com.evvalio.bpms.form.engine.FormEngine.isPerformer(task, me.getUID())) {
            com.evvalio.sdk.local.SDK.getTaskAPI().readTask(taskInstId);
            if (task.getState() == TaskAPI.STATE_NOTICE) {
                com.evvalio.sdk.local.SDK.getTaskAPI().closeTask(task, "read", me.getUID());
            }
        }
        List<String> bos = FormEngine.getFormBONames(pi.getProcessDefId());
        return bos.isEmpty() ? "<html><head><meta charset=\"utf-8\"><title>" + com.evvalio.bpms.util.Html.escape(pi.getTitle())
                + "</title></head><body><h3>" + com.evvalio.bpms.util.Html.escape(pi.getTitle()) + "</h3></body></html>"
                : FormEngine.openTaskForm(me, pi, task, bos.get(0));
    }

    /** the address of a task's form page (the host's /r/form; relative to a page under /r/ when no server address is given) */
    public String getFormURL(String portalUrl, String sid, String processInstId, String taskInstId, int openState, String a, String b, String c) {
        return (portalUrl == null || portalUrl.isEmpty() ? "." : portalUrl + "/r") + "/form?sid=" + sid + "&processInstId=" + processInstId
                + "&taskInstId=" + (taskInstId == null ? "" : taskInstId) + "&openState=" + openState;
    }

    public String getFormURL(String portalUrl, String sid, String processInstId, String taskInstId, Integer openState, String a, String b, String c) {
        return getFormURL(portalUrl, sid, processInstId, taskInstId, openState == null ? 2 : openState.intValue(), a, b, c);
    }

    public String getFormMainURL(String portalUrl, String sid, String processInstId, String taskInstId, String ext, int openState) {
        return getFormURL(portalUrl, sid, processInstId, taskInstId, openState, ext, "", "");
    }

    /** the form page of the task (as getFormMainPage) */
    public String getFormPage(UserContext me, String processInstId, String taskInstId, int openState, int currentPage, String formDefId, String boId) {
        return getFormMainPage(me, processInstId, taskInstId, openState);
    }
}
