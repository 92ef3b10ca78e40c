/*
 * Interrupt listener that runs the form's formBeforeRemove hooks before a removal, then returns
 * true so the removal continues.
 */
package com.evvalio.apps.dict.event;

import com.evvalio.apps.dict.util.KVFormEventUtil;
import com.evvalio.bpms.bpmn.engine.core.delegate.ProcessExecutionContext;
import com.evvalio.bpms.bpmn.engine.listener.InterruptListener;

public class KVFormBeforeRemoveEvent extends InterruptListener {

	@Override
	public boolean execute(ProcessExecutionContext ctx) throws Exception {
		KVFormEventUtil.executeInterruptLisEvent(ctx,"formBeforeRemove");
		return true;
	}

}
