/*
 * Before a borrow application task completes, marks the borrow rows of this process instance as 作废
 * when that action menu was chosen. It returns true in every case, so completion is never stopped.
 */
package com.evvalio.apps.kms.event.borrow;

import com.evvalio.bpms.bpmn.engine.core.delegate.ProcessExecutionContext;
import com.evvalio.bpms.bpmn.engine.listener.InterruptListener;
import com.evvalio.bpms.bpmn.engine.listener.InterruptListenerInterface;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.sdk.local.SDK;

/**
 * 借阅申请流程流程完成
 */
public class ApplyBeforeComplete extends InterruptListener implements InterruptListenerInterface {

	@Override
	public boolean execute(ProcessExecutionContext pec) throws Exception {
		// 作废，借阅申请流程的状态置为作废
		if (SDK.getTaskAPI().isChoiceActionMenu(pec.getTaskInstance(), "作废")) {
			// Borrow rows are linked to their process instance through BINDID.
			String processInstId = pec.getProcessInstance().getId();
			
			String sqlBO = "UPDATE BO_ACT_KMS_BORROW SET STATUS = '作废' WHERE BINDID = ?";
			
			DBSql.update(sqlBO, new Object[]{processInstId});
		}

		return true;
	}
}
