/*
 * Creates an XPages template from a Base64-encoded JSON document passed as content. call decodes
 * it as UTF-8 and validates it; saveTemplateInfo then writes the template file and caches the
 * template, its content windows and the operations listed under each sub-window. With
 * overWriteFlag "0" only id is required, and any template with that id is first removed from cache
 * and disk. Otherwise six fields are required, and an id or name already in the template cache is
 * refused. Validation failures return error responses rather than exceptions.
 */
package com.evvalio.apps.addons.xpages.aslp;

import com.evvalio.apps.addons.xpages.cache.XPagesContentWindowCache;
import com.evvalio.apps.addons.xpages.cache.XPagesOperationCache;
import com.evvalio.apps.addons.xpages.cache.XPagesTemplateCache;
import com.evvalio.apps.addons.xpages.model.XPagesContentWindowModel;
import com.evvalio.apps.addons.xpages.model.XPagesOperationModel;
import com.evvalio.apps.addons.xpages.model.XPagesTemplateModel;
import com.evvalio.apps.addons.xpages.util.XPagesFileUtils;
import com.evvalio.apps.resource.interop.aslp.ASLP;
import com.evvalio.apps.resource.interop.aslp.Meta;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.util.Base64;
import com.evvalio.bpms.util.UtilJson;
import com.evvalio.bpms.util.UtilString;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

/**
* @Description aslp，内容创建模板
*/ 
public class CreateTemplateByContent implements ASLP{
	
	/**
	 * Any overWriteFlag value other than "0", including "1" or "x", takes the non-overwrite
	 * branch.
	 */
	@Meta(parameter={"name:'content',required:true,desc:'内容'",
			"name:'overWriteFlag',required:false,desc:'0,覆盖 1不覆盖'"})
	@Override
	public ResponseObject call(Map<String,Object> params) {
		// The result starts as OK. Any exception below is printed and reported as an error.
		// The OK result is returned when the decoded content is empty.
		ResponseObject result = ResponseObject.newOkResponse();
		try {
			if(params == null)
				return ResponseObject.newErrResponse().err("不接受参数为空的调用!");
			String content = params.get("content")==null?"":params.get("content").toString();
			// A missing overWriteFlag defaults to "0", so a caller that sends only content
			// overwrites.
			String overWriteFlag = params.get("overWriteFlag")==null?"0":params.get("overWriteFlag").toString();
			// The Base64 text is decoded to bytes and then read as UTF-8, so non-ASCII text in the
			// JSON is kept.
			byte[] data = Base64.decode(content.getBytes());
			content = new String(data,"UTF-8");
			if(!UtilString.isEmpty(content)) {
				if(overWriteFlag.equals("0")) {//覆盖
					// Only the exact text "{}" is caught here. "{ }" passes this check, parses to
					// an empty object and is then rejected for lacking id.
					if(content.equals("{}")) {
						result.err("模板有误，空模板不允许被创建");
						return result;
					}else {
						JSONObject obj = JSONObject.parseObject(content);
						if(obj.get("id") == null) {
							result.err("模板有误，模板中不含有\"id\"");
							return result;
						}
						String id = obj.get("id").toString();
						// The old template is removed before the new one is saved. If
						// saveTemplateInfo then throws, the old template is already gone from
						// cache and disk.
						XPagesTemplateCache.removeById(id);
						XPagesFileUtils.deleteFileById(id);
						return saveTemplateInfo(result, id, content);
					}
				}else {//直接保存
					if(content.equals("{}")) {
						result.err("模板有误，空模板不允许被创建");
						return result;
					}else {
						JSONObject obj = JSONObject.parseObject(content);
						if(obj.get("id") == null) {
							result.err("模板有误，模板中不含有\"id\"");
							return result;
						}
						// This branch checks all six of id, categoryName, name, createUser,
						// createTime and contentWindow, only for presence. An empty string value
						// passes.
						if(obj.get("categoryName") == null) {
							result.err("模板有误，模板中不含有\"categoryName\"");
							return result;
						}
						if(obj.get("name") == null) {
							result.err("模板有误，模板中不含有\"name\"");
							return result;
						}
						if(obj.get("createUser") == null) {
							result.err("模板有误，模板中不含有\"createUser\"");
							return result;
						}
						if(obj.get("createTime") == null) {
							result.err("模板有误，模板中不含有\"createTime\"");
							return result;
						}						
						if(obj.get("contentWindow") == null) {
							result.err("模板有误，模板中不含有\"contentWindow\"");
							return result;
						}else {
							String id = obj.get("id").toString();
							
							String name = obj.get("name").toString();
							// Both duplicate scans use one list of cached templates, checking id
							// first, then name, and skipping null entries. A new id with an
							// existing name is still refused.
							List<XPagesTemplateModel> listT = XPagesTemplateCache.loadAllTemplate();
							boolean existFlagForId = false;
							for(XPagesTemplateModel each : listT) {
								if(each!=null && each.getId().equals(id)) {
									existFlagForId = true;
									break;
								}
							}
							if(existFlagForId) {
								result.err("模板"+name+"["+id+"]已存在，无法创建");
								return result;
							}
							boolean existFlag = false;
							for(XPagesTemplateModel each : listT) {
								if(each!=null && each.getName().equals(name)) {
									existFlag = true;
									break;
								}
							}
							if(existFlag) {
								result.err("模板"+name+"已存在，无法创建");
								return result;
							}
							return saveTemplateInfo(result, id, content);
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			result.err("模板创建失败");
		}
		return result;
	}
	
	/**
	 * 根据模板id和内容保存模板
	 */
	public ResponseObject saveTemplateInfo(ResponseObject result, String id, String content) {
		// Order matters: the file is written and the template model cached before contentWindow is
		// parsed. A later failure in the window or operation steps leaves the template saved while
		// call reports failure.
		if(!UtilString.isEmpty(content)) {
			//生成模板文件
			XPagesFileUtils.saveTemplateFileContent(id, content);
			//创建模板对象
			XPagesTemplateModel tModel = XPagesFileUtils.getXPagesTemplateModel(content);
			XPagesTemplateCache.putModel(tModel);
			//创建容器对象
			JSONObject obj = JSONObject.parseObject(content);
			// On the overwrite path contentWindow is not checked beforehand. If it is absent,
			// toString throws and the outer catch reports an error.
			String contentWindow = obj.get("contentWindow").toString();
			if(!UtilString.isEmpty(contentWindow)) {
				// contentWindow must be a JSON array string. An empty array skips window and
				// operation registration but still reports success.
				JSONArray cwArr = JSONArray.parseArray(contentWindow);
				if(cwArr.size() > 0) {
					List<XPagesContentWindowModel> list = XPagesFileUtils.retrunXPagesContentWindowModelList(id, cwArr);
					for(XPagesContentWindowModel xPagesContentWindowModel : list){
						XPagesContentWindowCache.putModel(xPagesContentWindowModel);
					}
					JSONArray contentWindowList = new JSONArray();
					//遍历子容器列表
					contentWindowList = JSONArray.parseArray(contentWindow);
					// Walks the raw JSON a second time to reach each window's subList, which must
					// be a JSON array or absent; anything else fails the cast and lands in call's
					// catch.
					for (Object object : contentWindowList) {
						JSONObject eachContentWindow = (JSONObject) object;
						JSONArray subListArr = (JSONArray) eachContentWindow.get("subList");
						if(subListArr != null && subListArr.size() > 0) {
							for (Object eachSubCw : subListArr) {
								JSONObject subCwContent = (JSONObject) eachSubCw;
								// A sub-window without id throws here, after the windows and any
								// earlier operations are already cached.
								String subcwid = subCwContent.get("id").toString();
								JSONArray operationAreaArr = JSONArray.parseArray(UtilJson.optString(subCwContent, "operationArea"));
								// A null operationArea array skips only this sub-window; the loop
								// continues with the next one.
								if(operationAreaArr == null) {
									continue;
								}
								//遍历操作列表
								for (Object eachOperation : operationAreaArr) {
									JSONObject eachOperationObj = (JSONObject) eachOperation;
									// Each operation object is turned back into text and rebuilt
									// as a model tied to template id and sub-window id subcwid.
									XPagesOperationModel eachModel = XPagesFileUtils.getXPagesOperationModel(id, subcwid,eachOperationObj.toString());
									XPagesOperationCache.putModel(eachModel);
								}
							}
						}
					}
				}
			}
			// msg leaves the response OK; the same result object given by call is returned.
			result.msg("模板创建成功");
			return result;
		}else {
			// Guards direct callers that pass empty content.
			result.err("空模板，无法创建");
			return result;
		}
	}

}
