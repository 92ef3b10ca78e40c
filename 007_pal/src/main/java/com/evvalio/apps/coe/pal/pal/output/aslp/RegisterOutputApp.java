/*
 * ASLP entry point through which a report app registers its generator: it rejects null parameters
 * or a missing or blank generClass, then hands the caller app context and all parameters to
 * OutputAppManager.register.
 */
package com.evvalio.apps.coe.pal.pal.output.aslp;

import com.evvalio.apps.coe.pal.pal.output.extend.OutputAppManager;
import com.evvalio.apps.resource.AppContext;
import com.evvalio.apps.resource.interop.aslp.ASLP;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.util.UtilString;

import java.util.Map;

/**
 * 报告App注册报告生成器：参数为title、groupName、generClass、optionClass等，caller为注册的App
 */
public class RegisterOutputApp implements ASLP {

	@Override
	public ResponseObject call(Map<String, Object> params) {
		if (params == null) {
			return ResponseObject.newErrResponse().err("不接受参数为空的调用!");
		}
		Object generClass = params.get("generClass");
		if (generClass == null || UtilString.isEmpty(generClass.toString())) {
			return ResponseObject.newErrResponse().err("generClass参数不允许为空!");
		}
		// The caller entry is cast to AppContext; register uses its ID with the title to form the
		// profile ID.
		AppContext app = (AppContext) params.get("caller");
		OutputAppManager.register(app, params);
		return ResponseObject.newOkResponse();
	}
}
