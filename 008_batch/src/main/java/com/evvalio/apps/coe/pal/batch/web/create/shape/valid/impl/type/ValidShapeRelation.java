/*
 * Checks one cell of a batch import that names related repository files or shapes, and turns the
 * matched names into relation objects. validTableCell reads the cell value, title, workspace id
 * and the attr.ref settings (type, multiple) from the JSON text of param. It then resolves each
 * comma-separated name against the workspace's in-use repository models, and for "shape" also
 * against the shapes of that model's process definition. The matches are written into attr's
 * "relations" array, and the call returns a result object with name, name2, isOk, msg, value and
 * the changed attr.
 */
package com.evvalio.apps.coe.pal.batch.web.create.shape.valid.impl.type;

import com.evvalio.apps.coe.pal.batch.util.BatchUtil;
import com.evvalio.apps.coe.pal.batch.web.create.shape.valid.ValidShapeCell;
import com.evvalio.apps.coe.pal.pal.method.cache.PALMethodCache;
import com.evvalio.apps.coe.pal.pal.repository.PALRepositoryQueryAPIManager;
import com.evvalio.apps.coe.pal.pal.repository.cache.PALRepositoryCache;
import com.evvalio.apps.coe.pal.pal.repository.designer.util.ShapeUtil;
import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryModel;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.i18n.I18nRes;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public class ValidShapeRelation implements ValidShapeCell{
	
	/**
	 * Builds a map from the localized display name of each method in
	 * PALMethodCache.getPALMethodList(true) to its method id, then looks up categoryName; returns
	 * null when no display name matches, and if two methods share a display name the one later in
	 * the list wins.
	 */
	private String getCategoryId(String categoryName){
		Map<String,String> result = new HashMap<String,String>();
		String[] methodArray = PALMethodCache.getPALMethodList(true).toArray(new String[0]);
		for(String method : methodArray){
			result.put(I18nRes.findValue("com.evvalio.apps.coe.pal", method), method);
		}
		if(result.containsKey(categoryName)){
			return result.get(categoryName);
		}else{
			return null;
		}
	}
	
	@Override
	public Object validTableCell(Object param) {
		JSONObject paramObj = JSONObject.parseObject(param.toString());
		JSONObject attr = paramObj.getJSONObject("attr");
		String value = paramObj.getString("value");
		String title = paramObj.getString("title");
		String wsId = paramObj.getString("wsId");
		JSONObject ref = attr.getJSONObject("ref");
		String method = ref.getString("method");
		String category = method;
		if (method.contains(".")) {
			category = method.substring(0,method.indexOf("."));
		} 
		boolean multiple = ref.getBooleanValue("multiple");
		String type = ref.getString("type");
		// isOk starts false, so the HTML branch and the unsupported-type branch report failure
		// without setting it.
		boolean isOk = false;
		String msg = "";
		// An empty cell passes and clears any earlier relations by writing an empty array.
		if(UtilString.isEmpty(value)) {
			isOk = true;
			attr.put("relations", new JSONArray());
		}else {
			if(BatchUtil.containHtmlEles(value)) {
				msg = BatchUtil.eleErrMsg;
			}else {
				if("file".equals(type)) {
					Set<String> repositoryIds = new HashSet<String>();
					// Blank entries are dropped and duplicates collapse, but entries are not
					// trimmed, so " A" and "A" are different names.
					String[] valueArr = value.split(",");
					Set<String> valueSet = new HashSet<String>();
					for(int i = 0; i < valueArr.length;i++){
						if(!UtilString.isEmpty(valueArr[i])){
							valueSet.add(valueArr[i]);
						}
					}
					// Goes on when there is at most one distinct name or multiple is true; for
					// example "A,B" with multiple false is rejected.
					if(!(valueSet.size() > 1 && !multiple)) {
						Iterator<PALRepositoryModel> iterator = PALRepositoryCache.getByWsId(wsId);
						Map<String,String> map = new HashMap<String,String>();
						
			        	// Maps id to trimmed name for in-use models of the workspace only, so
			        	// names are matched against the trimmed repository name.
			        	while(iterator.hasNext()){
			        		PALRepositoryModel model = iterator.next();
			        		if(model.isUse()){
			        			map.put(model.getId(),model.getName().trim());
			        		}
			        	}
			        	// isOk is reassigned for each name and the loop stops at the first
			        	// failure. If valueSet is empty (value ","), the loop never runs and isOk
			        	// stays false with an empty msg.
			        	for(String name : valueSet) {
			        		List<String> ids = new ArrayList<String>();
			        		for(Entry<String, String> entry : map.entrySet()){
			        			if(name.equals(entry.getValue())){
			        				ids.add(entry.getKey());
			        			}
			        		}
			        		if(ids.size() == 0) {
			        			isOk = false;
			        			msg = "[" + name + "]不存在";
			        			break;
			        		}else if(ids.size() > 1) {
			        			isOk = false;
			        			msg = "[" + name + "]出现多个匹配";
			        			break;
			        		}else {
			        			PALRepositoryModel model = PALRepositoryCache.getCache().get(ids.get(0));
			        			// A model whose method id is "default" is rejected with the folder
			        			// message.
			        			if("default".equals(model.getMethodId())) {
			        				isOk = false;
			        				msg = "[" + name + "]不允许是文件夹";
					        		break;
			        			}else {
			        				isOk = true;
			        				repositoryIds.add(model.getId());
			        			}
			        		}
			        	}
					}else {
						isOk = false;
						msg = "单选属性不支持多个值";
					}
					// repositoryIds keeps names resolved before a failure, so relations can hold a
					// partial list while isOk is false.
					JSONArray result = new JSONArray();
					for(String id : repositoryIds) {
						PALRepositoryModel model = PALRepositoryCache.getCache().get(id);
						if(model != null) {
							JSONObject object = new JSONObject();
							object.put("id",model.getId());
							object.put("versionId",model.getVersionId());
							object.put("name",model.getName());
							result.add(object);
						}
					}
					attr.put("relations", result);
				}else if("shape".equals(type)) {
					Set<String> fileShapeIds = new HashSet<String>();
					String[] valueArr = value.split(",");
					Set<String> valueSet = new HashSet<String>();
					for(int i = 0; i < valueArr.length;i++){
						if(!UtilString.isEmpty(valueArr[i])){
							valueSet.add(valueArr[i]);
						}
					}
					if(!(valueSet.size() > 1 && !multiple)) {
						Iterator<PALRepositoryModel> iterator = PALRepositoryCache.getByWsId(wsId);
						Map<String,String> map = new HashMap<String,String>();
						
			        	while(iterator.hasNext()){
			        		PALRepositoryModel model = iterator.next();
			        		if(model.isUse()){
			        			map.put(model.getId(),model.getName().trim());
			        		}
			        	}
			        	for(String nameArr : valueSet) {
			        		
			        		String name = null;
			        		String shapeName = null;
			        		// Each entry must be "model:shape" with exactly one colon; "A:B:C" or
			        		// "A:" fail the format check.
			        		String[] namePath = nameArr.split(":");
			        		if(namePath.length != 2 || UtilString.isEmpty(namePath[0]) || UtilString.isEmpty(namePath[1])) {
			        			isOk = false;
			        			msg = "[" + nameArr + "]末级模型与节点信息错误";
			        			break;
			        		}else {
			        			name = namePath[0];
				        		shapeName = namePath[1];
			        		}
			        		
			        		List<String> ids = new ArrayList<String>();
			        		for(Entry<String, String> entry : map.entrySet()){
			        			if(name.equals(entry.getValue())){
			        				ids.add(entry.getKey());
			        			}
			        		}
			        		if(ids.size() == 0) {
			        			isOk = false;
			        			msg = "[" + name + "]不存在";
			        			break;
			        		}else if(ids.size() > 1) {
			        			isOk = false;
			        			msg = "[" + name + "]出现多个匹配";
			        			break;
			        		}else {
			        			PALRepositoryModel model = PALRepositoryCache.getCache().get(ids.get(0));
			        			if("default".equals(model.getMethodId())) {
			        				isOk = false;
			        				msg = "[" + name + "]不允许是文件夹";
					        		break;
			        			}else {
			        				String result = null;
			        				// The process definition is loaded and parsed again for every
			        				// entry, even when entries share a model.
			        				String definition = PALRepositoryQueryAPIManager.getInstance().getProcessDefinition(null, model.getId());
			        				List<JSONObject> shapes = ShapeUtil.getShapeJsonToJsonObject(definition);
			        				// The loop has no break, so when several shapes share the
			        				// text, the last one in the list is kept.
			        				for(JSONObject shape : shapes) {
			        					if(shapeName.equals(shape.getString("text"))) {
			        						// For entry "Order:Approve" matching model id m1 and
			        						// shape id s7, this stores "m1:s7:Approve".
			        						result = model.getId() + ":" + shape.getString("id") + ":" + shape.getString("text");
			        					};
			        				}
			        				if(result == null) {
			        					isOk = false;
				        				msg = "[" + shapeName + "]不存在";
						        		break;
			        				}else {
			        					isOk = true;
			        					fileShapeIds.add(result);
			        				}
			        			}
			        		}
			        	}
					}else {
						isOk = false;
						msg = "单选属性不支持多个值";
					}
					JSONArray shapes = new JSONArray();
					for(String fileShape : fileShapeIds) {
						// The split yields three parts because shapeText equals shapeName, which
						// holds no colon after the two-part split above.
						String[] fileArr = fileShape.split(":");	
						JSONObject object = new JSONObject();
						object.put("fileId",fileArr[0]);
						object.put("shapeId",fileArr[1]);
						object.put("shapeText",fileArr[2]);
						shapes.add(object);
					}
					attr.put("relations", shapes);
				}else {
					// Any type other than "file" or "shape" ends here, with isOk still false and
					// relations unchanged.
					msg = "不支持形状和模型同时选择的类型";
				}
			}
		}
		// name2 wraps the title in the "扩展<…>" label; msg and value pass through
		// BatchUtil.specialCharTransfer before they are returned.
		JSONObject result = new JSONObject();
		result.put("name", title);
		result.put("name2","扩展<" + title + ">");
		result.put("isOk", isOk);
		result.put("msg", BatchUtil.specialCharTransfer(msg));
		result.put("value",BatchUtil.specialCharTransfer(value));
		result.put("attr", attr);
		return result;
	}

}
