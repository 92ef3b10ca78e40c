/*
 * Form-load listener that passes the execution context unchanged to KMSUtil.commonFormAfterLoad
 * and does nothing else.
 */
package com.evvalio.apps.kms.event.borrow;

import com.evvalio.apps.kms.KMSUtil;
import com.evvalio.bpms.bpmn.engine.core.delegate.ProcessExecutionContext;
import com.evvalio.bpms.bpmn.engine.listener.ExecuteListener;

/**
 * 借阅申请和阅读申请流程建模下的节点表单加载后
 */
public class ApplyFormAfterLoad extends ExecuteListener {

	@Override
	public void execute(ProcessExecutionContext pec) throws Exception {
		KMSUtil.commonFormAfterLoad(pec);
	}
}
