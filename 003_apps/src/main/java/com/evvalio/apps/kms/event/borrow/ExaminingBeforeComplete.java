/*
 * Before an approval task completes, writes the chosen decision, 不同意 or 同意, into STATUS of this
 * process instance's borrow rows.
 */
package com.evvalio.apps.kms.event.borrow;

import com.evvalio.bpms.bpmn.engine.core.delegate.ProcessExecutionContext;
import com.evvalio.bpms.bpmn.engine.listener.InterruptListener;
import com.evvalio.bpms.bpmn.engine.listener.InterruptListenerInterface;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.sdk.local.SDK;

/**
 * 审批流程完成
 */
public class ExaminingBeforeComplete extends InterruptListener implements InterruptListenerInterface {

	@Override
	public boolean execute(ProcessExecutionContext pec) throws Exception {
		// Each outcome also resets READTIMES to 0. Any other action leaves the rows as they are,
		// and true is still returned so completion goes ahead.
		if (SDK.getTaskAPI().isChoiceActionMenu(pec.getTaskInstance(), "不同意")) {
			String sql =  "UPDATE BO_ACT_KMS_BORROW SET STATUS = '不同意', READTIMES = 0 WHERE BINDID = ?";
			
			DBSql.update(sql, new Object[] {pec.getProcessInstance().getId()});
		} else if (SDK.getTaskAPI().isChoiceActionMenu(pec.getTaskInstance(), "同意")) {
			String sql =  "UPDATE BO_ACT_KMS_BORROW SET STATUS = '同意', READTIMES = 0 WHERE BINDID = ?";
			
			DBSql.update(sql, new Object[] {pec.getProcessInstance().getId()});
		} 
		
		return true;
	}
}
