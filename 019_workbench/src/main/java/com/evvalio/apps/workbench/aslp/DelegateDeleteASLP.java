/*
 * Deletes a delegation by id, but only when the session user is its applicant. Otherwise it
 * returns an error response and removes nothing.
 */
package com.evvalio.apps.workbench.aslp;

import com.evvalio.apps.resource.interop.aslp.ASLP;
import com.evvalio.apps.resource.interop.aslp.Meta;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.commons.security.delegation.DelegationCache;
import com.evvalio.bpms.commons.security.delegation.model.DelegationModel;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.sdk.local.SDK;

import java.util.Map;

/**
 * 删除委托
 */
public class DelegateDeleteASLP implements ASLP {
	
	@Override
	@Meta(parameter=
			{
				"name:'id',required:true,desc:'委托id'"
			})
	public ResponseObject call(Map<String, Object> params) {
		ResponseObject responseObject = ResponseObject.newOkResponse();
		String sid = (String)params.get("sid");
		String id = (String)params.get("id");
		UserContext me = UserContext.fromSessionId(sid);

		DelegationModel model = DelegationCache.getModel(id);
		// The cached model is read before the remove call, so a caller can remove only delegations
		// whose applicant UID matches their own.
		if(!model.getApplicantUser().equals(me.getUID())){
			return responseObject.err("您无权做此操作");
		}
		
		SDK.getDelegationAPI().remove(id);
		return responseObject;
	}

}
