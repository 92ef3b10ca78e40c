/*
 * Handles an ASLP call that registers an extension app: it checks the parameter map, then hands
 * mainClass, the calling AppContext, title and desc to ExtendsAppManager.register and answers with
 * an ok response.
 */
package com.evvalio.apps.coe.pal.pal.home.aslp;

import com.evvalio.apps.coe.pal.pal.home.extend.ExtendsAppManager;
import com.evvalio.apps.resource.AppContext;
import com.evvalio.apps.resource.interop.aslp.ASLP;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.util.UtilString;

import java.util.Map;

public class RegisterExtendsApp implements ASLP {

	@Override
	public ResponseObject call(Map<String, Object> params) {
		if(params==null){
			return ResponseObject.newErrResponse().err("不接受参数为空的调用!");
		}
		if(!params.containsKey("mainClass")){
			return ResponseObject.newErrResponse().err("mainClass参数不允许为空!");
		}
		String mainClass=params.get("mainClass").toString();
		// A mainClass entry that is present but empty is rejected with the same message as a
		// missing key.
		if(UtilString.isEmpty(mainClass)){
			return ResponseObject.newErrResponse().err("mainClass参数不允许为空!");
		}
		// The caller entry is cast to AppContext, and its id is what register uses to detect a
		// re-registration.
		AppContext app = (AppContext)params.get("caller");
		String title = params.get("title").toString();
		String desc = params.get("desc").toString();
		ExtendsAppManager.register(mainClass,app,title,desc);
		return ResponseObject.newOkResponse();
	}

}
