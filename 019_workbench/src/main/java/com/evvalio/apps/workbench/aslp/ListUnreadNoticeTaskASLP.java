package com.evvalio.apps.workbench.aslp;

import com.evvalio.apps.resource.interop.aslp.ASLP;
import com.evvalio.apps.resource.interop.aslp.Meta;
import com.evvalio.apps.workbench.dao.Workbench;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.util.UtilDate;
import com.evvalio.bpms.util.UtilString;

import java.util.Date;
import java.util.Map;

/**
 * Lists unread notices with the same filters as the other task lists, but without process group
 * conditions or icon decoration.
 */
public class ListUnreadNoticeTaskASLP  implements ASLP 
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
			})
	public ResponseObject call(Map<String, Object> params) 
	{
		ResponseObject responseObject = ResponseObject.newOkResponse();
		String sid = (String)params.get("sid");
		int start = Integer.valueOf(params.get("start").toString());
		int limit = Integer.valueOf(params.get("limit").toString());
		
		String title = params.get("title")==null?"":params.get("title").toString();
		
		String owner = "";
		String ownerValue = (String)params.get("owner");
		if(UtilString.isNotEmpty(ownerValue))
		{
			if(ownerValue.contains("|"))
			{
				owner = ownerValue.split("\\|")[1];
			}else {
				owner = ownerValue;
			}
		}
		Date begin = !"".equals(params.get("begin")) && params.get("begin")!=null ? UtilDate.parse(params.get("begin").toString()):null;
		
		String endTime = params.get("end")==null?"":params.get("end").toString();
		// The end date is padded to 23:59:59 so the whole end day is included in the range.
		Date end = "".equals(endTime)?null:UtilDate.parseDatetime(endTime.replace(endTime, endTime+" 23:59:59"));
		

		responseObject = new Workbench().getListData("unreadNotice", sid, title, owner, begin, end, start, limit);
		
		
		return responseObject;
	}
	
}
