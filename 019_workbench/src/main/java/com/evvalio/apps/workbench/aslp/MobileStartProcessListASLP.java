package com.evvalio.apps.workbench.aslp;

import com.evvalio.apps.resource.interop.aslp.ASLP;
import com.evvalio.apps.workbench.dao.Workbench;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;

import java.util.Map;

/**
 * Returns the processes the session user can start from mobile.
 */
public class MobileStartProcessListASLP implements ASLP 
{
	
	@Override
	public ResponseObject call(Map<String, Object> params) 
	{
		ResponseObject responseObject = ResponseObject.newOkResponse();
		String sid = (String)params.get("sid");
		
		//从数据库中读取
		Workbench db = new Workbench();
		// The empty second argument requests the list without extra filtering.
		responseObject.put("mobileProcessList",db.getMobileStartList(sid,""));
		return responseObject;
	}
}
