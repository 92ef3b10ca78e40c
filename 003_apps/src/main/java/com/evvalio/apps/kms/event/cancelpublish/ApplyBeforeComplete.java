/*
 * Marks a cancel-publish application as voided when the applicant completes the task with the "作废"
 * action. Any other action changes nothing, and the method returns true in every case.
 */
package com.evvalio.apps.kms.event.cancelpublish;

import com.evvalio.bpms.bpmn.engine.core.delegate.ProcessExecutionContext;
import com.evvalio.bpms.bpmn.engine.listener.InterruptListener;
import com.evvalio.bpms.bpmn.engine.listener.InterruptListenerInterface;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.sdk.local.SDK;

/**
 * 申请表单提交事件
 * 作废流程中途中断流程后，将状态改成作废
 *
 */
public class ApplyBeforeComplete extends InterruptListener implements InterruptListenerInterface {

    @Override
    public boolean execute(ProcessExecutionContext pec) throws Exception {
        // 判断是否是作废
        if (SDK.getTaskAPI().isChoiceActionMenu(pec.getTaskInstance(), "作废")) {
            // 流程实例id
            String processInstId = pec.getProcessInstance().getId();
            // 作废流程提交成功后，将作废状态改成作废
            String sqlBO = "UPDATE BO_ACT_KMS_CANCEL_PUBLISH SET STATUS = '作废' WHERE BINDID = ?";
            // The row is matched by BINDID, the id of this process instance, so only this
            // process's cancel-publish application changes.
            DBSql.update(sqlBO, processInstId);
        }
        return true;
    }
}
