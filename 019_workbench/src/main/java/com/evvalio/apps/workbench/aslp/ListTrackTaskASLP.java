package com.evvalio.apps.workbench.aslp;

import com.evvalio.apps.resource.interop.aslp.ASLP;
import com.evvalio.apps.resource.interop.aslp.Meta;
import com.evvalio.apps.workbench.dao.Workbench;
import com.evvalio.apps.workbench.model.ConditionModel;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.UUIDGener;
import com.evvalio.bpms.util.UtilDate;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.sql.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Lists tracked tasks for the session's user and returns the user's photo URL alongside the list.
 */
public class ListTrackTaskASLP implements ASLP 
{
	@Override
	@Meta(parameter = {
			"name:'sid',required:true,desc:'会话ID'",
			"name:'start',required:true,desc:'查询数据的起始条数'",
			"name:'limit',required:true,desc:'每页显示多少条'",
			"name:'owner',required:false,desc:'搜索条件：任务来自'",
			"name:'title',required:false,desc:'搜索条件：任务标题'",
			"name:'begin',required:false,desc:'搜索条件：时间区间之开始时间'",
			"name:'end',required:false,desc:'搜索条件：时间区间之结束时间'",
			"name:'processGroupIds',required:false,desc:'用于查询特定流程组定义的实例数据，多个使用英文半角逗号分隔'"
			})
	public ResponseObject call(Map<String, Object> params) 
	{
		ResponseObject responseObject = ResponseObject.newOkResponse();
		Workbench workbench = new Workbench();
		String sid = (String)params.get("sid");
		UserContext me = UserContext.fromSessionId(sid);
		int start = Integer.valueOf(params.get("start").toString());
		int limit = Integer.valueOf(params.get("limit").toString());
		
		String title = params.get("title")==null?"":params.get("title").toString();
		
		String owner = "";
		String ownerValue = (String)params.get("owner");
		if(UtilString.isNotEmpty(ownerValue))
		{
			if(ownerValue.contains("|"))
			{
				// For a value such as "label|uid", only the part after the first "|" is used. A
				// value like "a|" has no second part and throws here.
				owner = ownerValue.split("\\|")[1];
			}else {
				owner = ownerValue;
			}
		}
		Date begin = !"".equals(params.get("begin")) && params.get("begin")!=null ? Date.valueOf(params.get("begin").toString()):null;
		
		String endTime = params.get("end")==null?"":params.get("end").toString();
		java.util.Date end = "".equals(endTime)?null:UtilDate.parseDatetime(endTime.replace(endTime, endTime+" 23:59:59"));
		
		String processGroupIds = (String)params.get("processGroupIds");
		
		Map<String,ConditionModel> conditionMap = new HashMap<String,ConditionModel>();
		if(UtilString.isNotEmpty(processGroupIds))
		{
			//流程组定义
			ConditionModel cm = new ConditionModel();
			cm.setFieldName("PROCESSGROUPID");
			cm.setValue(processGroupIds);
			cm.setCompare("=");
			conditionMap.put(UUIDGener.getUUID(), cm);
		}
		
		responseObject = workbench.getListData("track", sid, title, owner,begin,end, start, limit,conditionMap);
		JSONArray listArray = (JSONArray)responseObject.get("taskList");
		for(int i=0;i<listArray.size();i++)
		{
			JSONObject object  = listArray.getJSONObject(i);
			// Every row gets the names of the owner filter rather than a per-row owner. With no
			// filter, owner is "".
			object.put("ownerName", SDK.getORGAPI().getUserNames(owner));
		}
		// The photo URL is built from the session user, so an invalid sid fails here.
		responseObject.put("iconUrl", SDK.getPortalAPI().getPortalUrl()+"/r/"+SDK.getPortalAPI().getUserPhoto(me,me.getUID()));
		return responseObject;
	}
}
