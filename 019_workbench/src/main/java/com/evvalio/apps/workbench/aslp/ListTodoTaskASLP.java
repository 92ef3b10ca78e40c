package com.evvalio.apps.workbench.aslp;

import com.evvalio.apps.resource.interop.aslp.ASLP;
import com.evvalio.apps.resource.interop.aslp.Meta;
import com.evvalio.apps.workbench.dao.Workbench;
import com.evvalio.apps.workbench.model.ConditionModel;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.util.UUIDGener;
import com.evvalio.bpms.util.UtilDate;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.sql.Date;
import java.util.HashMap;
import java.util.Map;

public class ListTodoTaskASLP implements ASLP 
{
	
	@Override
	@Meta(parameter = {
			"name:'sid',required:true,desc:'会话ID'",
			"name:'start',required:true,desc:'查询数据的起始条数'",
			"name:'limit',required:true,desc:'每页显示多少条'",
			"name:'owner',required:false,desc:'搜索条件：任务来自,值为用户UID,多个以逗号隔开'",
			"name:'title',required:false,desc:'搜索条件：任务标题'",
			"name:'begin',required:false,desc:'搜索条件：时间区间之开始时间'",
			"name:'end',required:false,desc:'搜索条件：时间区间之结束时间'",
			"name:'processGroupIds',required:false,desc:'用于查询特定流程组定义的实例数据，多个使用英文半角逗号分隔'"
			})
	public ResponseObject call(Map<String, Object> params) 
	{
		ResponseObject responseObject = ResponseObject.newOkResponse();
		String sid = (String)params.get("sid");
		// start and limit are required, and a missing value or a non-integer string throws here
		// before any query runs.
		int start = Integer.valueOf(params.get("start").toString());
		int limit = Integer.valueOf(params.get("limit").toString());
		
		String title = params.get("title")==null?"":params.get("title").toString();
		String owner = params.get("owner")==null?"":params.get("owner").toString();
		// begin must be in yyyy-mm-dd form for java.sql.Date.valueOf, and an empty string or null
		// leaves the start of the range open.
		Date begin = !"".equals(params.get("begin")) && params.get("begin")!=null ? Date.valueOf(params.get("begin").toString()):null;
		
		String endTime = params.get("end")==null?"":params.get("end").toString();
		// The end date is widened to 23:59:59 so tasks created during the whole last day fall
		// inside the range.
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
			// A random key is used only to keep the map entry unique, since the key itself carries
			// no meaning.
			conditionMap.put(UUIDGener.getUUID(), cm);
		}
		
		responseObject = new Workbench().getListData("todo", sid, title, owner,begin,end, start, limit,conditionMap);
				
		/**
		 * 读取左侧图标和右侧icon的配置
		 */
		String showLeftIcon = SDK.getAppAPI().getProperty("com.evvalio.apps.workbench", "showLeftIcon");
		JSONArray rightCornerIconConfigArray = null;
		String rightCornerIconConfig = SDK.getAppAPI().getProperty("com.evvalio.apps.workbench", "rightCornerIconConfig");
		if(!UtilString.isEmpty(rightCornerIconConfig))
		{
			try {

				rightCornerIconConfigArray = JSON.parseArray(rightCornerIconConfig);
			}catch(Exception e)
			{
			   e.printStackTrace(System.err);
			   rightCornerIconConfigArray = null;
			}
		}
		JSONArray leftImageConfigArray = null;
		String leftImageConfig = SDK.getAppAPI().getProperty("com.evvalio.apps.workbench", "leftIconConfig");
		if(!UtilString.isEmpty(leftImageConfig))
		{
			try {
				 leftImageConfigArray = JSON.parseArray(leftImageConfig);
			}catch(Exception e)
			{
			   e.printStackTrace(System.err);
			   leftImageConfigArray = null;
			}
		}

		// Rows are rewritten only when at least one icon config parsed, so with no config the list
		// is returned untouched.
		if(leftImageConfigArray!=null || rightCornerIconConfigArray!=null)
		{
			JSONArray listArray = (JSONArray)responseObject.get("taskList");
			for(int i=0;i<listArray.size();i++)
			{
				String iconUrl = null;
				JSONObject object  = listArray.getJSONObject(i);
				// Left icons also need showLeftIcon to be exactly "true", while right-corner icons
				// depend only on their own config.
				if(!UtilString.isEmpty(showLeftIcon) && showLeftIcon.equals("true") && leftImageConfigArray!=null)
				{
					 iconUrl = this.getLeftImage(object,leftImageConfigArray);
					 if(iconUrl!=null)
					 {
						 // Relative icon paths starting with "/" are turned into absolute mobile
						 // URLs, and any other value is passed through as given.
						 if(iconUrl.startsWith("/"))
							 iconUrl = SDK.getConfAPI().getMobileUrl()+iconUrl;
					     object.put("iconUrl", iconUrl);
					 }
				}
				
				if(rightCornerIconConfigArray!=null)
				{
					JSONArray rightCornerIconArray = this.getRightIcons(object,rightCornerIconConfigArray);
					// The rightCornerIcons key is added only when at least one rule matched, so
					// clients must treat it as optional.
					if(rightCornerIconArray!=null && rightCornerIconArray.size() >0)
						object.put("rightCornerIcons",rightCornerIconArray);
				}
			}
		}
		
		
		return responseObject;
	}
	
	/**
	 * Returns the iconUrl of the first matching rule in config order, or null if none matches. A
	 * rule that throws, for example one with a missing compare or a non-numeric value, is logged
	 * and skipped.
	 */
	private String getLeftImage(JSONObject object,JSONArray leftImageConfigArray)
	{
		for(int i=0;i<leftImageConfigArray.size();i++)
		{
			try {
				
			
				JSONObject config = leftImageConfigArray.getJSONObject(i);
				String compare = config.getString("compare").trim();
				if(compare.equals("eq"))
				{
					String key = config.getString("key");
					String value = config.getString("value");
					String iconUrl = config.getString("iconUrl");
					// "eq" compares as strings, so a row value of 1 matches "1" but does not match
					// "1.0".
					if(object.containsKey(key) && object.get(key).toString().equals(value))
					{
						return iconUrl;
					}
				}else
				{
					String key = config.getString("key");
					// Any compare other than "eq" needs a numeric value. An unknown compare word
					// matches nothing.
					double value = config.getDouble("value");
					String iconUrl = config.getString("iconUrl");
					
					if(compare.equals(">") && object.containsKey(key) && object.getDouble(key)>value)
					{
						return iconUrl; 
					}else if(compare.equals("<") && object.containsKey(key) && object.getDouble(key)<value)
					{
						return iconUrl;
					}else if(compare.equals("=") && object.containsKey(key) && object.getDouble(key)==value)
					{
						return iconUrl;
					}
				}
			}catch(Exception e)
			{
				e.printStackTrace(System.err);
			}
		}
		return null;
	}
	
	/**
	 * Collects every matching rule's icon in config order, keeping at most 6 icons. Failing rules
	 * are logged and skipped.
	 */
	private JSONArray getRightIcons(JSONObject object,JSONArray rightCornerIconConfigArray)
	{
		JSONArray jsonArray = new JSONArray();
		for(int i=0;i<rightCornerIconConfigArray.size();i++)
		{
			try {
				
			
				JSONObject config = rightCornerIconConfigArray.getJSONObject(i);
				String compare = config.getString("compare").trim();
				if(compare.equals("eq"))
				{
					String key = config.getString("key");
					String value = config.getString("value");
					String iconUrl = config.getString("iconUrl");
					if(object.containsKey(key) && object.get(key).toString().equals(value))
					{
						if(iconUrl.startsWith("/"))
							iconUrl = SDK.getConfAPI().getMobileUrl()+iconUrl;
						if (jsonArray.size() < 6)
							jsonArray.add(iconUrl);
					}
				}else
				{
					String key = config.getString("key");
					double value = config.getDouble("value");
					String iconUrl = config.getString("iconUrl");
					
					if(compare.equals(">") && object.containsKey(key) && object.getDouble(key)>value)
					{
						if(iconUrl.startsWith("/"))
							iconUrl = SDK.getConfAPI().getMobileUrl()+iconUrl;
						if (jsonArray.size() < 6)
							jsonArray.add(iconUrl);
					}else if(compare.equals("<") && object.containsKey(key) && object.getDouble(key)<value)
					{
						if(iconUrl.startsWith("/"))
							iconUrl = SDK.getConfAPI().getMobileUrl()+iconUrl;
						if (jsonArray.size() < 6)
							jsonArray.add(iconUrl);
					}else if(compare.equals("=") && object.containsKey(key) && object.getDouble(key)==value)
					{
						if(iconUrl.startsWith("/"))
							iconUrl = SDK.getConfAPI().getMobileUrl()+iconUrl;
						if (jsonArray.size() < 6)
							jsonArray.add(iconUrl);
					}
				}
			}catch(Exception e)
			{
				e.printStackTrace(System.err);
			}
		}
		return jsonArray;
	}

}
