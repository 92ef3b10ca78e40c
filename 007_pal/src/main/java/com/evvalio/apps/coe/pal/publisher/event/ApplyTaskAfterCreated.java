/*
 * When the apply task is created, clears the under-approval state on the related process status by
 * calling the same batch update as the completion listener with false.
 */
package com.evvalio.apps.coe.pal.publisher.event;

import com.evvalio.apps.coe.pal.publisher.client.util.ProcessStatusAPIManager;
import com.evvalio.bpms.bpmn.engine.core.delegate.ProcessExecutionContext;
import com.evvalio.bpms.bpmn.engine.listener.ExecuteListener;
import com.evvalio.bpms.bpmn.engine.listener.ExecuteListenerInterface;
import com.evvalio.sdk.local.SDK;

public class ApplyTaskAfterCreated extends ExecuteListener implements ExecuteListenerInterface {
    @Override
    public String getDescription() {
        return "申请任务创建后事件，将表单数据删除审批中状态";
    }

    /**
     * 申请事件（流程任务创建后）
     */
    @Override
    public void execute(ProcessExecutionContext ctx) throws Exception {
        SDK.getLogAPI().consoleInfo("[任务创建]任务创建，涉及流程状态取消审批中状态，退回原有状态" + ctx.getTaskInstance().getTitle());
        // Passing false undoes the true flag set when the apply task completes.
        ProcessStatusAPIManager.getInstance().batchUpdateApprovalStatus(ctx.getTaskInstance().getProcessInstId(),false);
    }
}
