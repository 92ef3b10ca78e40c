/*
 * When an approval task is created, sets STATUS of the borrow rows bound to the current process
 * instance to 审批中. Rows of other instances are left untouched.
 */
package com.evvalio.apps.kms.event.borrow;

import com.evvalio.bpms.bpmn.engine.core.delegate.ProcessExecutionContext;
import com.evvalio.bpms.bpmn.engine.listener.ExecuteListener;
import com.evvalio.bpms.util.DBSql;

/**
 * 审批流程流转时修改申请的状态为审批中
 */
public class ExaminingAfterCreate extends ExecuteListener {

	@Override
	public void execute(ProcessExecutionContext pec) throws Exception {
		String sql = "UPDATE BO_ACT_KMS_BORROW SET STATUS = '审批中' WHERE BINDID = ?";
		
		DBSql.update(sql, new Object[] {pec.getProcessInstance().getId()});
	}
}
