/*
 * Returns one template's content windows as a two-level JSON list. Each top-level window (empty
 * pid) comes out in ascending "sort" order, carrying its child windows. The children are turned
 * into JSON, run through the rule engine's @-script evaluation for the session user, and parsed
 * back. Any exception is only printed, so the caller still gets an ok response, possibly without
 * "cwList".
 */
package com.evvalio.apps.addons.xpages.aslp;

import com.evvalio.apps.addons.xpages.cache.XPagesContentWindowCache;
import com.evvalio.apps.addons.xpages.model.XPagesContentWindowModel;
import com.evvalio.apps.addons.xpages.util.XPagesDataUtils;
import com.evvalio.apps.resource.interop.aslp.ASLP;
import com.evvalio.apps.resource.interop.aslp.Meta;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

public class QueryCwListByTemplateId implements ASLP {
	@Meta(parameter = "name:'templateId',required:true,desc:'模板id'")
	public ResponseObject call(Map<String, Object> params) {
		ResponseObject result = ResponseObject.newOkResponse();
		try{
			if (params == null) {
				return ResponseObject.newErrResponse().err("不接受参数为空的调用!");
			}
			String sid = (String)params.get("sid");
			UserContext context = UserContext.fromSessionId(sid);
			// A missing templateId becomes an empty string instead of null before the cache is
			// searched.
			String templateId = params.get("templateId")==null?"":params.get("templateId").toString();
			JSONArray arr = new JSONArray();
			List<XPagesContentWindowModel> pModelList = XPagesContentWindowCache.getCwPModelList(templateId);
			for(XPagesContentWindowModel pmodel:pModelList)
			{
				JSONObject obj = new JSONObject();
				List<XPagesContentWindowModel> subCwList = XPagesContentWindowCache.loadContentWindowByPid(pmodel.getId());
				JSONArray array = XPagesDataUtils.cw2JSON(subCwList);
				String arraystr = array.toString();
				// The child list is turned into text so that @-expressions inside it are evaluated
				// in the caller's session context; the result must still be a valid JSON array for
				// the next line's parse.
				arraystr =  SDK.getRuleAPI().executeAtScript(arraystr, context);
				JSONArray arrayext = JSONArray.parseArray(arraystr);
				obj.put("id", pmodel.getId());
				obj.put("width", pmodel.getWidth());
				obj.put("height", pmodel.getHeight());
				// Every top-level window gets the fixed values "1" for line and lineindex.
				obj.put("line", "1");
				obj.put("lineindex", "1");
				obj.put("subList", arrayext);
				arr.add(obj);
			}
			result.put("cwList", arr);
		}catch(Exception e){
			e.printStackTrace();
		}
		return result;
	}
}
