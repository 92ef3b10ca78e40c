/*
 * Runs a full-text search for the user behind the session and returns the paged result. After sid
 * is checked, the user must exist and not be closed. The paging values, the keyword and an
 * optional document-type filter are read from the parameters. The work is done by
 * SearchService.fullSearchWrap, which returns a serialized response. That response is parsed back
 * and returned with a success message only when it is OK.
 */
package com.evvalio.apps.kms.aslp;

import com.evvalio.apps.kms.service.SearchService;
import com.evvalio.apps.resource.interop.aslp.ASLP;
import com.evvalio.apps.resource.interop.aslp.Meta;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.org.model.UserModel;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 全文检索
 * curPage：当前页码，从0开始
 * rowsPerPage：每页的条数
 * searchText：查询的关键词
 *
 */
public class FullSearch implements ASLP{

	@Meta(parameter={
			"name: 'sid', required: true, desc: 'sid'",
			"name: 'curPage', required: true, desc: '当前页码，从0开始'",
			"name: 'rowsPerPage', required: true, desc: '每页的条数'",
			"name: 'searchText', required: true, desc: '查询的关键词'",
			"name: 'docTypes', required: false, desc: '文档类型，JSON数组，格式：&#x5b;&quot;pdf&quot;,&quot;doc&quot;,&quot;ppt&quot;,&quot;xls&quot;,&quot;txt&quot;&#x5d;'"
	}) 
	@Override
	public ResponseObject call(Map<String, Object> params) {
		
		ResponseObject ro = ResponseObject.newWarnResponse("结果未知");
		
		try
		{
			String sid = (String)params.get("sid");
			// Unlike creation, sid is required here, so it is checked unconditionally.
			if(!SDK.getPortalAPI().checkSession(sid)){
				ro  = ResponseObject.newErrResponse("sid无效");
				return ro;
			}
			
			String uid = UserContext.fromSessionId(sid).getUID();
			UserModel userModel = SDK.getORGAPI().getUser(uid);
						
			if(userModel == null || userModel.isClosed()) {
				ro  = ResponseObject.newErrResponse("查询者UID不存在或已注销");
				return ro;
			}
			
			// Both values go through toString, so numbers and numeric strings are both accepted. A
			// non-numeric value throws NumberFormatException and is reported through the catch
			// block.
			Integer curPage = Integer.valueOf(params.get("curPage").toString());
			Integer rowsPerPage = Integer.valueOf(params.get("rowsPerPage").toString());
			String searchText = (String)params.get("searchText");
			
			String docTypes = (String)params.get("docTypes");
			
			// Without docTypes an empty list is passed. Otherwise a JSON array such as
			// ["pdf","doc"] becomes a list of two strings.
			List<String> docTypeList = new ArrayList<String>();
			
			if(docTypes != null){
				docTypeList = JSONArray.parseArray(docTypes, String.class);
			}
			
			// The search returns its outcome as a serialized ResponseObject string, which is
			// parsed on the next line.
			String result = new SearchService().fullSearchWrap(UserContext.fromSessionId(sid), curPage, rowsPerPage, 
					searchText, docTypeList, "1");
			
			ResponseObject resultRO = ResponseObject.parse(result);
			
			// On a non-OK result the search's own response is not passed on, so the caller
			// receives the initial "result unknown" warning.
			if(resultRO.isOk()) {
				ro  = resultRO.msg("查询成功");
			}
						
		}catch(Exception e)
		{
			e.printStackTrace();
			ro  = ResponseObject.newErrResponse(e.getMessage());
		}
		return ro;
	}

}
