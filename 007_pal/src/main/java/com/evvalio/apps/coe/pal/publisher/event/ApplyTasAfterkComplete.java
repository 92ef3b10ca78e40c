/*
 * After the apply task completes, generates a number for the process instance, then marks the
 * related process status as under approval. Number generation runs before the status update, and
 * getNumber's return value is ignored.
 */
package com.evvalio.apps.coe.pal.publisher.event;

import com.evvalio.apps.coe.pal.publisher.client.util.ProcesNumberUtil;
import com.evvalio.apps.coe.pal.publisher.client.util.ProcessStatusAPIManager;
import com.evvalio.bpms.bpmn.engine.core.delegate.ProcessExecutionContext;
import com.evvalio.bpms.bpmn.engine.listener.ExecuteListener;
import com.evvalio.bpms.bpmn.engine.listener.ExecuteListenerInterface;
import com.evvalio.sdk.local.SDK;

/**
 * 流程任务办理结束后事件类：生成编号，并将流程状态改为审批中
 */
public class ApplyTasAfterkComplete extends ExecuteListener implements ExecuteListenerInterface {
    /**
     * 描述
     */
    public String getDescription() {
        return "申请任务完成后事件，将表单数据改为审批中";
    }

    /**
     * 申请事件（流程任务完成后）
     */
    public void execute(ProcessExecutionContext ctx) throws Exception {

        System.err.println("---------生成编号------------");
        //生成编号
        String processInstId = ctx.getProcessInstance().getId();
        ProcesNumberUtil procesNumberUtil = new ProcesNumberUtil();
        procesNumberUtil.getNumber(processInstId);
        SDK.getLogAPI().consoleInfo("[任务事件]任务结束，涉及流程状态变为审批中-->" + ctx.getTaskInstance().getTitle());
        // Passing true sets the under-approval state. The creation listener passes false to clear
        // it.
        ProcessStatusAPIManager.getInstance().batchUpdateApprovalStatus(ctx.getTaskInstance().getProcessInstId(),true);
    }

}
