/*
 * Chooses the performer for a borrow-review task. It loads the BO_ACT_KMS_BORROW record bound to
 * the process instance and returns whatever DimensionService gives as the admin of that record's
 * DIMENSIONID.
 */
package com.evvalio.apps.kms.humanperformer;

import com.evvalio.apps.kms.service.DimensionService;
import com.evvalio.bpms.bo.engine.BO;
import com.evvalio.bpms.bpmn.engine.model.def.UserTaskModel;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.ProcessInstance;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.TaskInstance;
import com.evvalio.bpms.bpmn.engine.performer.HumanPerformerAbst;
import com.evvalio.bpms.bpmn.engine.performer.HumanPerformerInterface;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.sdk.local.SDK;

import java.util.Map;

public class BorrowerExamineHP extends HumanPerformerAbst implements HumanPerformerInterface {
	public String getHumanPerformer(UserContext me, ProcessInstance processInstance, TaskInstance taskInstance, UserTaskModel userTaskModel, Map<String, Object> params) {
		// The record is found by this process instance's id, so it is the borrow form of the same
		// process run.
		BO bo = SDK.getBOAPI().query("BO_ACT_KMS_BORROW").detailByBindId(processInstance.getId());
		return new DimensionService().getDimensionAdmin(bo.getString("DIMENSIONID"));
	}

	@Override
	public String getSetting(UserContext me, Map<String, Object> params) {
		// No setting is supplied for this performer.
		return null;
	}

}
