/*
 * When the approval task is created, this sets this process instance's cancel-publish application
 * to the "审批中" status, matched by BINDID.
 */
package com.evvalio.apps.kms.event.cancelpublish;

import com.evvalio.bpms.bpmn.engine.core.delegate.ProcessExecutionContext;
import com.evvalio.bpms.bpmn.engine.listener.ExecuteListener;
import com.evvalio.bpms.util.DBSql;

/**
 * 审批表单创建后事件
 *
 */
public class ExaminingAfterCreate extends ExecuteListener {

    @Override
    public void execute(ProcessExecutionContext pec) throws Exception {
        String sql = "UPDATE BO_ACT_KMS_CANCEL_PUBLISH SET STATUS = '审批中' WHERE BINDID = ?";
        DBSql.update(sql, pec.getProcessInstance().getId());
    }
}
