/*
 * Returns one page of the session user's notice tasks by passing request filters to
 * Workbench.getListData with list type "notice". Unlike the history and draft lists, it takes no
 * processGroupIds and calls the getListData form without a condition map.
 */
package com.evvalio.apps.workbench.aslp;

import com.evvalio.apps.resource.interop.aslp.ASLP;
import com.evvalio.apps.resource.interop.aslp.Meta;
import com.evvalio.apps.workbench.dao.Workbench;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.UtilDate;
import com.evvalio.bpms.util.UtilString;

import java.sql.Date;
import java.util.Map;

public class ListNoticeTaskASLP implements ASLP {

	@Override
	@Meta(parameter = { "name:'sid',required:true,desc:'会话ID'" ,
			"name:'start',required:true,desc:'查询数据的起始条数'" ,
			"name:'limit',required:true,desc:'每页显示多少条'" ,
			"name:'owner',required:false,desc:'搜索条件：任务来自'" ,
			"name:'title',required:false,desc:'搜索条件：任务标题'" ,
			"name:'begin',required:false,desc:'搜索条件：时间区间之开始时间'" ,
			"name:'end',required:false,desc:'搜索条件：时间区间之结束时间'" })
	public ResponseObject call(Map<String, Object> params) {
		ResponseObject responseObject = ResponseObject.newOkResponse();
		Workbench workbench = new Workbench();
 		String sid = (String) params.get("sid");
		UserContext.fromSessionId(sid);
 		int start = Integer.valueOf(params.get("start").toString());
		int limit = Integer.valueOf(params.get("limit").toString());
		String title = params.get("title")==null?"":params.get("title").toString();
		String owner = "";
		String owner1 = (String)params.get("owner");
		if(UtilString.isNotEmpty(owner1)){
			// An owner "a|b" is reduced to "b", its second segment. Plain values pass through
			// unchanged, and missing ones stay empty.
			if(owner1.contains("|")){
				owner = owner1.split("\\|")[1];
			}else{
				owner = owner1;
			}
		}
		// begin must be in yyyy-mm-dd form when present; missing or empty gives null.
		Date begin = "".equals(params.get("begin")) || params.get("begin") == null ? null : Date.valueOf(params.get("begin").toString()) ;
		String endTime = params.get("end")==null?"":params.get("end").toString();
		// The end day is stretched to 23:59:59 so the range includes that whole day, while a
		// missing end stays null.
		java.util.Date end =  "".equals(endTime)? null: UtilDate.parseDatetime(endTime.replace(endTime, endTime+" 23:59:59"));
		responseObject = workbench.getListData("notice", sid, title, owner, begin, end, start, limit);
		return responseObject;
	}

}
