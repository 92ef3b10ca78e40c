/*
 * Looks up one template in the template cache by id and returns it as JSON under "templateInfo".
 * On any exception the stack trace is printed and the response is marked as an error. The error
 * text is the fixed prefix plus the exception message, passed through the app's i18n lookup for
 * the session user.
 */
package com.evvalio.apps.addons.xpages.aslp;

import com.evvalio.apps.addons.xpages.cache.XPagesTemplateCache;
import com.evvalio.apps.addons.xpages.model.XPagesTemplateModel;
import com.evvalio.apps.addons.xpages.util.XPagesDataUtils;
import com.evvalio.apps.resource.interop.aslp.ASLP;
import com.evvalio.apps.resource.interop.aslp.Meta;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.sdk.local.SDK;
import com.evvalio.sdk.local.api.AppAPI;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;

public class QueryTemplateInfo implements ASLP {
	@Meta(parameter = "name:'templateId',required:true,desc:'模板id'")
	public ResponseObject call(Map<String, Object> params) {
		AppAPI appApi = SDK.getAppAPI();
		ResponseObject result = ResponseObject.newOkResponse();
		String sid = (String)params.get("sid");
		String templateId = params.get("templateId")==null?"":params.get("templateId").toString();
		UserContext context = UserContext.fromSessionId(sid);
		try{
			XPagesTemplateModel model = XPagesTemplateCache.getModel(templateId);
			JSONObject json = XPagesDataUtils.template2JSON(model);
			result.put("templateInfo", json);
		}catch(Exception e){
			e.printStackTrace();
			// The i18n lookup gets the whole concatenated message, exception text included, as its
			// key.
			result.err(appApi.i18NValue("com.evvalio.apps.addons.xpages", context, "查询失败：" + e.getMessage()));
		}
		return result;
	}
}
