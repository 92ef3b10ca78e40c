/*
 * Returns one page of the session user's draft tasks and decorates each row with icons chosen by
 * rules stored in app properties. Request parameters become filters for Workbench.getListData,
 * plus an optional process-group condition. The leftIconConfig and rightCornerIconConfig
 * properties are then parsed as JSON arrays of rules holding key, compare, value and iconUrl. Each
 * row gets at most one left icon from getLeftImage and up to six right-corner icons from
 * getRightIcons, and icon paths starting with "/" are prefixed with the mobile base URL.
 */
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

public class ListDraftTaskASLP implements ASLP {
	@Override
	@Meta(parameter = { "name:'sid',required:true,desc:'会话ID'" ,
			"name:'start',required:true,desc:'查询数据的起始条数'" ,
			"name:'limit',required:true,desc:'每页显示多少条'" ,
			"name:'owner',required:false,desc:'搜索条件：任务来自,值为用户UID,多个以逗号隔开'" ,
			"name:'title',required:false,desc:'搜索条件：任务标题'" ,
			"name:'begin',required:false,desc:'搜索条件：时间区间之开始时间'" ,
			"name:'end',required:false,desc:'搜索条件：时间区间之结束时间'",
			"name:'processGroupIds',required:false,desc:'用于查询特定流程组定义的实例数据，多个使用英文半角逗号分隔'"})
	public ResponseObject call(Map<String, Object> params) {
		ResponseObject responseObject = ResponseObject.newOkResponse();
		Workbench workbench = new Workbench();
 		String sid = (String) params.get("sid");
 		int start = Integer.valueOf(params.get("start").toString());
		int limit = Integer.valueOf(params.get("limit").toString());
		String title = params.get("title")==null?"":params.get("title").toString();
		String owner = params.get("owner")==null?"":params.get("owner").toString();
		// begin is null when missing or empty; otherwise it must be in the yyyy-mm-dd form that
		// java.sql.Date.valueOf accepts, or that call throws.
		Date begin = "".equals(params.get("begin")) || params.get("begin") == null ? null : Date.valueOf(params.get("begin").toString()) ;
		String endTime = params.get("end")==null?"":params.get("end").toString();
		// The end day has " 23:59:59" appended so tasks from the whole last day fall inside the
		// range; an empty or missing end leaves end null.
		java.util.Date end =  "".equals(endTime)? null: UtilDate.parseDatetime(endTime.replace(endTime, endTime+" 23:59:59"));
		String processGroupIds = (String) params.get("processGroupIds");
		Map<String, ConditionModel> conditionMap = new HashMap<String, ConditionModel>();
		// The whole processGroupIds string, commas included, is stored as one condition on
		// PROCESSGROUPID, under a random UUID key.
		if (UtilString.isNotEmpty(processGroupIds)) {
			ConditionModel cm = new ConditionModel();
			cm.setFieldName("PROCESSGROUPID");
			cm.setValue(processGroupIds);
			cm.setCompare("=");
			conditionMap.put(UUIDGener.getUUID(), cm);
		}
		// getListData returns a new response, replacing the one created above.
		responseObject = workbench.getListData("draft", sid, title, owner, begin, end, start, limit,conditionMap);
		String showLeftIcon = SDK.getAppAPI().getProperty("com.evvalio.apps.workbench", "showLeftIcon");
		JSONArray rightCornerIconConfigArray = null;
		String rightCornerIconConfig = SDK.getAppAPI().getProperty("com.evvalio.apps.workbench", "rightCornerIconConfig");
		// A property that fails to parse is logged and left null, which turns that kind of icon
		// off instead of failing the request.
		if(!UtilString.isEmpty(rightCornerIconConfig)){
			try {
				rightCornerIconConfigArray = JSON.parseArray(rightCornerIconConfig);
			} catch (Exception e) {
				e.printStackTrace(System.err);
			}
		}
		JSONArray leftImageConfigArray = null;
		String leftImageConfig = SDK.getAppAPI().getProperty("com.evvalio.apps.workbench", "leftIconConfig");
		if(!UtilString.isEmpty(leftImageConfig)){
			try {
				leftImageConfigArray = JSON.parseArray(leftImageConfig);
			} catch (Exception e) {
				e.printStackTrace(System.err);
			}
		}
		// Rows are visited only if at least one rule array parsed; both branches return the same
		// response.
		if(leftImageConfigArray != null || rightCornerIconConfigArray != null){
			// These are the rows getListData stored under taskList. Each JSONObject is changed in
			// place, so the response carries the new icon fields.
			JSONArray listArray = (JSONArray)responseObject.get("taskList");
			for(int i=0;i<listArray.size();i++){
				String iconUrl = null;
				JSONObject object = listArray.getJSONObject(i);
				// Left icons need showLeftIcon to be exactly "true"; right-corner icons do not
				// depend on it.
				if(!UtilString.isEmpty(showLeftIcon) && showLeftIcon.equals("true")){
					if(leftImageConfigArray != null){
						iconUrl = getLeftImage(object,leftImageConfigArray);
						if(iconUrl != null){
							if (iconUrl.startsWith("/")) {
								iconUrl = SDK.getConfAPI().getMobileUrl() + iconUrl;
							}
							object.put("iconUrl", iconUrl);
						}	
					}
				}
				if(rightCornerIconConfigArray != null){
					JSONArray rightCornerIconArray = getRightIcons(object, rightCornerIconConfigArray);
					if(rightCornerIconArray != null && rightCornerIconArray.size() > 0){
						object.put("rightCornerIcons", rightCornerIconArray);
					}	
				}
			}
			return responseObject;
		}else{
			return responseObject;
		}
	}
	
	
	/**
	 * Walks the rules in order and returns the iconUrl of the first rule that matches the row, or
	 * null if none does. "eq" compares the row value's string form with the rule value as text.
	 * ">", "<" and "=" compare both values as doubles, and any other operator matches nothing. For
	 * example, the rule {key:"priority", compare:">", value:1} matches a row whose priority is 2.
	 * The URL is returned unprefixed; the caller adds the mobile base URL.
	 */
	private String getLeftImage(JSONObject object,JSONArray leftImageConfigArray) {
		for(int i=0;i<leftImageConfigArray.size();i++){
			//获取每个记录
			JSONObject config = leftImageConfigArray.getJSONObject(i);
			String compare = config.getString("compare").trim();//获取运算符
			if(compare.equals("eq")){//如果是等于运算符
				String key = config.getString("key");//获取key
				String value = config.getString("value");
				String iconUrl = config.getString("iconUrl");
				//判断object中是否已经包含key这个属性，并且值要等于value
				if(object.containsKey(key) && object.get(key).toString().equals(value)){
					return iconUrl;
				}
			}else{//如果是大于 或者 小于
				String key = config.getString("key");
				// For any operator other than "eq", the rule's value is read as a double before
				// the operator itself is checked.
				double value = config.getDouble("value");
				String iconUrl = config.getString("iconUrl");
				if(compare.equals(">") && object.containsKey(key) && object.getDouble(key) >value){
					return iconUrl;
				}else if(compare.equals("<") && object.containsKey(key) && object.getDouble(key) < value){
					return iconUrl;
				}else if(compare.equals("=") && object.containsKey(key) && object.getDouble(key)==value){
					return iconUrl;
				}
				
			}
		}
		return null;
	}
	
	//获取右侧角标图片地址数组
	private JSONArray getRightIcons(JSONObject object,JSONArray rightCornerIconConfigArray){
		//最多返回六个角标
		JSONArray jsonArray = new JSONArray();
		// Unlike getLeftImage, every matching rule contributes an icon, in rule order, and the
		// array stops growing at six. Later matches are still evaluated but dropped. The operators
		// match as in getLeftImage, and relative URLs are prefixed here.
		for(int i=0;i<rightCornerIconConfigArray.size();i++){
			//获取每个记录
			JSONObject config = rightCornerIconConfigArray.getJSONObject(i);
			String compare = config.getString("compare").trim();//获取运算符
			if(compare.equals("eq")){//如果是等于运算符
				String key = config.getString("key");//获取key
				String value = config.getString("value");
				String iconUrl = config.getString("iconUrl");
				//判断object中是否已经包含key这个属性，并且值要等于value
				if(object.containsKey(key) && object.get(key).toString().equals(value)){
					if (iconUrl.startsWith("/")) {
						iconUrl = SDK.getConfAPI().getMobileUrl() + iconUrl;//如果开头为/，则拼接移动端地址
					}
					if(jsonArray.size()<6){
						jsonArray.add(iconUrl);
					}
				}
			}else{//如果是大于 或者 小于
				String key = config.getString("key");
				double value = config.getDouble("value");
				String iconUrl = config.getString("iconUrl");
				if(compare.equals(">") && object.containsKey(key) && object.getDouble(key) >value){
					if (iconUrl.startsWith("/")) {
						iconUrl = SDK.getConfAPI().getMobileUrl() + iconUrl;//如果开头为/，则拼接移动端地址
					}
					if(jsonArray.size()<6){
						jsonArray.add(iconUrl);
					}
				}else if(compare.equals("<") && object.containsKey(key) && object.getDouble(key) < value){
					if (iconUrl.startsWith("/")) {
						iconUrl = SDK.getConfAPI().getMobileUrl() + iconUrl;//如果开头为/，则拼接移动端地址
					}
					if(jsonArray.size()<6){
						jsonArray.add(iconUrl);
					}
				}else if(compare.equals("=") && object.containsKey(key) && object.getDouble(key)==value){
					if (iconUrl.startsWith("/")) {
						iconUrl = SDK.getConfAPI().getMobileUrl() + iconUrl;//如果开头为/，则拼接移动端地址
					}
					if(jsonArray.size()<6){
						jsonArray.add(iconUrl);
					}
				}
			}
		}
		// An empty array means no rule matched, and the caller then adds no rightCornerIcons
		// field.
		return jsonArray;
	}
}
