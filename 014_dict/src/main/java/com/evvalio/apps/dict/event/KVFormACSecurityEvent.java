/*
 * Value listener that returns an OK response as a string. The response names the dictionary form's
 * access-control resource type and uses the current process instance id as the resource id.
 */
package com.evvalio.apps.dict.event;

import com.evvalio.bpms.bpmn.engine.core.delegate.ProcessExecutionContext;
import com.evvalio.bpms.bpmn.engine.listener.ValueListener;
import com.evvalio.bpms.bpmn.engine.listener.ValueListenerInterface;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.commons.security.ac.model.DictFormACCM;

public class KVFormACSecurityEvent extends ValueListener implements ValueListenerInterface {

	@Override
	public String execute(ProcessExecutionContext cxt) throws Exception {
		ResponseObject ro = ResponseObject.newOkResponse();
		ro.put("resourceType",DictFormACCM.resourceType).put("resourceId", cxt.getProcessInstance().getId());
		return ro.toString();
	}

}
