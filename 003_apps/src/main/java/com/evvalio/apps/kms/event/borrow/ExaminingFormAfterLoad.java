/*
 * On approval form load, reads CARDID from the form's business data and runs the common form-load
 * step, then the browse form-load step.
 */
package com.evvalio.apps.kms.event.borrow;

import com.evvalio.apps.kms.KMSUtil;
import com.evvalio.bpms.bo.engine.BO;
import com.evvalio.bpms.bpmn.engine.core.delegate.ProcessExecutionContext;
import com.evvalio.bpms.bpmn.engine.listener.ExecuteListener;

import java.util.Map;

/**
 * 作者审批流程建模下的节点表单加载后
 */
public class ExaminingFormAfterLoad extends ExecuteListener {

	@Override
	public void execute(ProcessExecutionContext pec) throws Exception {
		BO bo = (BO) pec.getParameter("$BODATA");
		
		String cardId = bo.getString("CARDID");
		
		Map<String, Object> macroLibraries =  pec.getParameterOfMap("$TAGS");
		
		KMSUtil.commonFormAfterLoad(pec); 

		KMSUtil.browseFormAfterLoad(pec);
		
		// Put after both KMSUtil calls, so this card id is the value left under CARDID in the
		// $TAGS map.
		macroLibraries.put("CARDID", cardId);
	}
}
