/*
 * Validates one relation-attribute cell from a batch import. The cell value is a comma-separated
 * list of slash paths. Each path is resolved level by level through the workspace repository tree,
 * starting from the localized label of the attribute's method category. A "file" path must end at
 * a single in-use, non-folder model whose method id contains the attribute's method. Other types
 * end in "model:shape" and must match exactly one shape text in that model's definition. Resolved
 * targets are written back into attr as "relations", and a JSON verdict carrying isOk and msg is
 * returned.
 */
package com.evvalio.apps.coe.pal.batch.web.create.process.valid.impl.type;

import com.evvalio.apps.coe.pal.batch.util.BatchUtil;
import com.evvalio.apps.coe.pal.batch.web.create.process.valid.ValidCell;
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
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ValidRelation implements ValidCell {
	
    /**
     * Maps each method id from PALMethodCache (called with true) under its localized label, then
     * returns the id whose label equals categoryName, or null. When two methods share a label, the
     * one listed later wins.
     */
    private String getCategoryId(String categoryName) {
    	Map<String, String> result = new HashMap<String, String>();
    	String[] methodArray = PALMethodCache.getPALMethodList(true).toArray(new String[0]);
    	for (String method : methodArray) {
    		result.put(I18nRes.findValue("com.evvalio.apps.coe.pal", method), method);
		}
    	if(result.containsKey(categoryName))
    		return result.get(categoryName);
    	return null;
    }
    
	/**
	 * 校验关联属性单元格，按路径匹配关联的流程或流程节点
	 * @param param
	 * {attr:{ref:{method,multiple,type}},value:"",title:"",wsId:""}
	 */
	@Override
	public Object validTableCell(Object param) {
		// param is read through toString and reparsed, so it must render as a JSON object. attr
		// and attr.ref must be present because both are dereferenced without checks.
		JSONObject paramObj = JSONObject.parseObject(param.toString());
		JSONObject attr = paramObj.getJSONObject("attr");
		String value = paramObj.getString("value");
		String title = paramObj.getString("title");
		String wsId = paramObj.getString("wsId");
		
		JSONObject ref = attr.getJSONObject("ref");
		String method = ref.getString("method");
		// The category is the method text before its first dot, e.g. "a.b" gives "a". It is the
		// root key whose localized label must be the first path segment.
		String category = method;
		if(method.contains(".")){
			category = method.substring(0, method.indexOf("."));
		}
		boolean multiple = ref.getBooleanValue("multiple");
		String type = ref.getString("type");
		
		boolean isOk = false;
		String msg = "";
		
		// An empty cell is valid and clears relations. A value containing HTML elements fails with
		// BatchUtil's message and leaves the relations in attr untouched.
		if(UtilString.isEmpty(value)){
			isOk = true;
			attr.put("relations", new JSONArray());
		}else if(BatchUtil.containHtmlEles(value)){
			msg = BatchUtil.eleErrMsg;
		}else{
			if("file".equals(type)){
				Set<String> repositoryIds  = new HashSet<String>();
				
				// Blank items are dropped and duplicates collapse, so "X,,X" counts as one value.
				// Because a HashSet holds them, paths are checked in no fixed order.
				String[] valueArr = value.split(",");
				Set<String> valueSet = new HashSet<String>();
				for (int i = 0; i < valueArr.length; i++) {
					if(!UtilString.isEmpty(valueArr[i])){
						valueSet.add(valueArr[i]);
					}
				}
				// More than one distinct path is accepted only when the attribute is multiple.
				if(valueSet.size() <= 1 || multiple){
					for(String path : valueSet){
						// split drops trailing empty strings, so "A/B/" resolves like "A/B". A
						// leading or doubled slash yields an empty segment and fails the path.
						String[] pathArr = path.split("/");
						boolean flag = true;
						List<String> tmpList = new ArrayList<String>();
						// tmpList holds the candidate ids at the current level. Trace for "L/B/C":
						// at j=0, L is checked against the category label and the list is seeded
						// with [category]. At j=1, ids of in-use children named B under each
						// candidate are collected. At j=2, only children named C that are not
						// folders and whose method id contains method are kept.
						l2:for (int j = 0; j < pathArr.length; j++) {
							if(!UtilString.isEmpty(pathArr[j])){
								if(j == 0){
									if(pathArr[j].equals(I18nRes.findValue("com.evvalio.apps.coe.pal", category))){
										//父id
										tmpList.add(category);
									}else{
										isOk = false;
										msg = "路径["+path+"]不存在";
										flag = false;
										break;
									}
								}else{
									List<String> tmpList2 = new ArrayList<String>();
									for (String pid : tmpList) {
										List<PALRepositoryModel> list = PALRepositoryCache.getAllSubModelsByPid(wsId, pid);
										for (PALRepositoryModel model : list) {
											if(model.isUse() && model.getName().equals(pathArr[j])){
												if(j != pathArr.length-1){
													tmpList2.add(model.getId());
												}else{
													if("default".equals(model.getMethodId())){
														//最后一级流程模型不能是文件夹
														isOk = false;
														msg = "路径["+path+"]末级流程不允许是文件夹";
														flag = false;
														break l2;
													}else if(!model.getMethodId().contains(method)){
														isOk = false;
														msg = "路径["+path+"]末级流程不符合属性范围要求";
														continue;
													}else{
														tmpList2.add(model.getId());
													}
												}
											}
										}
										if(!flag){
											break;
										}
									}
									// If no child matched at this level, the whole path fails.
									if(!flag || tmpList2.size() == 0){
										isOk = false;
										msg = "路径["+path+"]不存在";
										flag = false;
										break;
									}else{
										tmpList = tmpList2;
									}
								}
							}else{
								//空文件夹
								isOk = false;
								msg = "路径["+path+"]不存在";
								flag = false;
								break;
							}
						}
						// Exactly one candidate must remain, and it must be at least 36 characters
						// long. A path made of the root segment alone leaves the category key in
						// tmpList, which then has to pass the same length check.
						if(flag){
							if(tmpList.size() == 0){
								isOk = false;
								msg = "路径["+path+"]不存在";
							}else if(tmpList.size() > 1){
								isOk = false;
								msg = "路径["+path+"]存在多个，无法匹配";
							}else{
								if(tmpList.get(0).length() >= 36){
									isOk = true;
									repositoryIds.add(tmpList.get(0));
									// Success moves on to the next path. Every other outcome
									// reaches the break below, so the first failing path stops
									// validation and its message is the one returned.
									continue;
								}else{
									isOk = false;
									msg = "路径["+path+"]不存在";
								}
							}
						}
						//任一路径校验失败即停止
						break;
					}
				}else{
					isOk = false;
					msg = "单选属性不支持多个值";
				}
				
				// Only ids still present in PALRepositoryCache become relations, each with id,
				// versionId and name. When a later path fails, ids resolved before it are still
				// written.
				JSONArray result = new JSONArray();
				for (String id : repositoryIds) {
					PALRepositoryModel model = (PALRepositoryModel) PALRepositoryCache.getCache().get(id);
					if(model != null){
						JSONObject object = new JSONObject();
						object.put("id", model.getId());
						object.put("versionId", model.getVersionId());
						object.put("name", model.getName());
						result.add(object);
					}
				}
				attr.put("relations", result);
			}else{
				//关联流程中的节点
				Set<String> fileShapeIds = new HashSet<String>();
				
				String[] valueArr = value.split(",");
				Set<String> valueSet = new HashSet<String>();
				for (int i = 0; i < valueArr.length; i++) {
					if(!UtilString.isEmpty(valueArr[i])){
						valueSet.add(valueArr[i]);
					}
				}
				if(valueSet.size() <= 1 || multiple){
					for(String path : valueSet){
						String[] pathArr = path.split("/");
						boolean flag = true;
						List<String> tmpList = new ArrayList<String>();
						// This is the same level walk as the file branch, except that the last
						// segment must be "model:shape" with both parts non-empty. A shape name
						// containing a colon therefore splits into more than two parts and is
						// rejected.
						l4:for (int j = 0; j < pathArr.length; j++) {
							if(!UtilString.isEmpty(pathArr[j])){
								if(j == 0){
									if(pathArr[j].equals(I18nRes.findValue("com.evvalio.apps.coe.pal", category))){
										//父id
										tmpList.add(category);
									}else{
										isOk = false;
										msg = "大类路径["+path+"]不存在";
										flag = false;
										break;
									}
								}else{
									List<String> tmpList2 = new ArrayList<String>();
									for (String pid : tmpList) {
										List<PALRepositoryModel> list = PALRepositoryCache.getAllSubModelsByPid(wsId, pid);
										String repositoryName = null;
										String shapeName = null;
										if(j == pathArr.length -1){
											String[] namePath = pathArr[j].split(":");
											if(namePath.length == 2 && !UtilString.isEmpty(namePath[0]) && !UtilString.isEmpty(namePath[1])){
												repositoryName = namePath[0];
												shapeName = namePath[1];
											}else{
												isOk = false;
												msg = "路径["+path+"]末级流程与节点信息错误";
												flag = false;
												break l4;
											}
										}
										if(j == pathArr.length -1){
											for (PALRepositoryModel model : list) {
												if(model.isUse() && model.getName().equals(repositoryName)){
													if("default".equals(model.getMethodId())){
														//最后一级流程模型不能是文件夹
														isOk = false;
														msg = "路径["+path+"]末级流程不允许是文件夹";
														flag = false;
														break l4;
													}else if(!model.getMethodId().contains(method)){
														isOk = false;
														msg = "路径["+path+"]末级流程不符合属性范围要求";
														continue;
													}else{
														// Each shape in the model's definition whose text
														// equals shapeName adds an entry
														// "modelId:shapeId:text". Two shapes with the same
														// text therefore make the path ambiguous.
														String definition=PALRepositoryQueryAPIManager.getInstance().getProcessDefinition(null,model.getId());
														List<JSONObject> shapes =ShapeUtil.getShapeJsonToJsonObject(definition);
														for (JSONObject shape : shapes) {
															if(shapeName.equals(shape.getString("text"))){
																tmpList2.add(model.getId()+":"+shape.getString("id")+":"+shape.getString("text"));
															}
														}
													}
												}
											}
										}else{
											for (PALRepositoryModel model : list) {
												if(model.isUse() && model.getName().equals(pathArr[j])){
													tmpList2.add(model.getId());
												}
											}
										}
										if(!flag){
											break;
										}
									}
									if(!flag || tmpList2.size() == 0){
										isOk = false;
										msg = "路径["+path+"]不存在";
										flag = false;
										break;
									}else{
										tmpList = tmpList2;
									}
								}
							}else{
								//空文件夹
								isOk = false;
								msg = "路径["+path+"]不存在";
								flag = false;
								break;
							}
						}
						if(flag){
							if(tmpList.size() == 0){
								isOk = false;
								msg = "路径["+path+"]不存在";
							}else if(tmpList.size() > 1){
								isOk = false;
								msg = "路径["+path+"]存在多个，无法匹配";
							}else{
								if(tmpList.get(0).length() >= 36){
									isOk = true;
									fileShapeIds.add(tmpList.get(0));
									continue;
								}else{
									isOk = false;
									msg = "路径["+path+"]不存在";
								}
							}
						}
						//任一路径校验失败即停止
						break;
					}
				}else{
					isOk = false;
					msg = "单选属性不支持多个值";
				}
				JSONArray shapes = new JSONArray();
				for(String fileShape : fileShapeIds){
					// Entries are split back into their three colon-joined parts for fileId,
					// shapeId and shapeText. shapeText cannot contain a colon, since it equals a
					// shapeName that passed the two-part split.
					String[] fileArr = fileShape.split(":");
					JSONObject object = new JSONObject();
					object.put("fileId", fileArr[0]);
					object.put("shapeId", fileArr[1]);
					object.put("shapeText", fileArr[2]);
					shapes.add(object);
				}
				attr.put("relations", shapes);
			}
		}
		
		// The verdict echoes title as name and as a prefixed name2. msg and value are passed
		// through BatchUtil.specialCharTransfer, and attr is returned carrying the relations set
		// above.
		JSONObject result = new JSONObject();
		result.put("name", title);
		result.put("name2", "扩展<"+title+">");
		result.put("isOk", isOk);
		result.put("msg", BatchUtil.specialCharTransfer(msg));
		result.put("value", BatchUtil.specialCharTransfer(value));
		result.put("attr", attr);
		return result;
	}
}
