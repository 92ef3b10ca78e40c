/*
 * ASLP entry that registers the calling app as a team extension. It hands the caller context and
 * four optional string parameters to CooperationAppManager.register, then returns an ok response.
 */
package com.evvalio.apps.coe.pal.cooperation.aslp;

import com.evvalio.apps.coe.pal.cooperation.extend.CooperationAppManager;
import com.evvalio.apps.resource.AppContext;
import com.evvalio.apps.resource.interop.aslp.ASLP;
import com.evvalio.apps.resource.interop.aslp.Meta;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;

import java.util.Map;

/**
 * 开发者注册流程团队扩展App：调用方App注册为PAL小组的一个扩展（标签）
 */
public class RegisterApp implements ASLP {

	@Override
	@Meta(parameter = {"name:'id',required:false,desc:'标识，为空取App ID'",
			"name:'title',required:false,desc:'App标题，为空取App名称'",
			"name:'desc',required:false,desc:'App简介'",
			"name:'deletedClass',required:false,desc:'小组被删除时反射调用其execute方法的类全名'"})
	public ResponseObject call(Map<String, Object> params) {
		// If the value under "caller" is not an AppContext, this cast throws ClassCastException. A
		// missing key passes null on.
		AppContext app = (AppContext) params.get("caller");
		// Each optional value is cast straight to String, so a value of another type throws
		// ClassCastException. An absent key arrives as null.
		CooperationAppManager.register(app, (String) params.get("id"), (String) params.get("title"),
				(String) params.get("desc"), (String) params.get("deletedClass"));
		return ResponseObject.newOkResponse();
	}

}
