/*
 * Returns one page of the session user's history tasks by turning request parameters into filters
 * for Workbench.getListData with list type "history". Title defaults to empty, and owner is cut
 * down to its segment after "|". The date range is widened to cover the whole end day.
 * processGroupIds becomes a PROCESSGROUPID condition in the extra condition map.
 */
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

import java.sql.Date;
import java.util.HashMap;
import java.util.Map;

public class ListHistoryTaskASLP implements ASLP {

	@Override
	@Meta(parameter = { "name:'sid',required:true,desc:'会话ID'" ,
			"name:'start',required:true,desc:'查询数据的起始条数'" ,
			"name:'limit',required:true,desc:'每页显示多少条'" ,
			"name:'owner',required:false,desc:'搜索条件：任务来自'" ,
			"name:'title',required:false,desc:'搜索条件：任务标题'" ,
			"name:'begin',required:false,desc:'搜索条件：时间区间之开始时间'" ,
			"name:'end',required:false,desc:'搜索条件：时间区间之结束时间'",
			"name:'processGroupIds',required:false,desc:'用于查询特定流程组定义的实例数据，多个使用英文半角逗号分隔'" })
	public ResponseObject call(Map<String, Object> args) {
		ResponseObject responseObject = ResponseObject.newOkResponse();
		Workbench workbench = new Workbench();
		//获取传递的参数
		String sid = (String) args.get("sid");
		UserContext.fromSessionId(sid);
		int start = Integer.valueOf(args.get("start").toString());
		int limit = Integer.valueOf(args.get("limit").toString());
		String title = args.get("title")==null?"":args.get("title").toString();
		String owner = "";
		String owner1 = (String)args.get("owner");
		if(UtilString.isNotEmpty(owner1)){
			// An owner such as "a|b" keeps only "b", the second "|"-separated segment. A value
			// without "|" is used whole, and a missing one stays empty.
			if(owner1.contains("|")){
				owner = owner1.split("\\|")[1];
			}else{
				owner = owner1;
			}
		}
		// begin must be in yyyy-mm-dd form when present; missing or empty gives null.
		Date begin = "".equals(args.get("begin")) || args.get("begin") == null ? null : Date.valueOf(args.get("begin").toString()) ;
		String endTime = args.get("end")==null?"":args.get("end").toString();
		// Appending " 23:59:59" makes the end bound cover its whole day; no end leaves it null.
		java.util.Date end =  "".equals(endTime)? null: UtilDate.parseDatetime(endTime.replace(endTime, endTime+" 23:59:59"));
		String processGroupIds = (String) args.get("processGroupIds");
		
		Map<String, ConditionModel> conditionMap = new HashMap<String, ConditionModel>();
		if (UtilString.isNotEmpty(processGroupIds)) {
			ConditionModel cm = new ConditionModel();
			cm.setFieldName("PROCESSGROUPID");
			cm.setValue(processGroupIds);
			cm.setCompare("=");
			// The random UUID key keeps this condition from colliding with any other entry in the
			// map.
			conditionMap.put(UUIDGener.getUUID(), cm);
		}
		responseObject = workbench.getListData("history", sid, title, owner, begin, end, start, limit,conditionMap);
		return responseObject;
	}

}
