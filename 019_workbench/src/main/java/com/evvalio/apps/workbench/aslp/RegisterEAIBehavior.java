/*
 * Registers the class named in behaviorClass with EAIBehaviorProfileManager, for the calling
 * application and under the given application name, and answers with an ok response.
 */
package com.evvalio.apps.workbench.aslp;

import com.evvalio.apps.resource.AppContext;
import com.evvalio.apps.resource.interop.aslp.ASLP;
import com.evvalio.apps.resource.interop.aslp.Meta;
import com.evvalio.apps.workbench.eai.EAIBehaviorProfileManager;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;

import java.util.Map;

public class RegisterEAIBehavior implements ASLP {
	
	@Meta(parameter = { "name:'applicationName',required:true,desc:'应用系统名称，与创建EAITask的应用系统名称必须一致'",
            "name:'behaviorClass',required:true,desc:'一个提供getBehaviors(UserContext user, List<EAITaskInstance> instances)方法的普通java类，返回的ResponseObject对象提供behaviors变量，可构造成Map<String, Map<String, String>>类型。'" })
	public ResponseObject call(Map<String, Object> params) {
		// The caller entry is not one of the Meta parameters. It is read from the same map and
		// cast to AppContext, which ties the registration to the calling app.
		AppContext app = (AppContext) params.get("caller");
		String applicationName = (String) params.get("applicationName");
		String behaviorClass = (String) params.get("behaviorClass");
		EAIBehaviorProfileManager.register(app, applicationName, behaviorClass);
		return ResponseObject.newOkResponse();
	}
}
