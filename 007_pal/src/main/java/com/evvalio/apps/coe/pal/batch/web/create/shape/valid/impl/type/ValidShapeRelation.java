/*
 * Validates an extended-attribute relation cell by resolving each comma-separated path of names
 * through a workspace's repository tree, then writes the resolved targets into attr as relations.
 * When ref.type is "file", each path ends at a process model and resolves to its id; otherwise the
 * last segment is "model:shape" and resolves to a shape inside that model's definition. Each path
 * is walked level by level: the first segment must equal the localized label of the method's
 * category, and each later segment keeps the enabled children of the current candidates that carry
 * that name. The attr object is changed in place and returned inside the result.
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
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ValidShapeRelation implements ValidShapeCell {
	
	/**
	 * Builds a map from localized label to method id over every PAL method and looks up the given
	 * label; if two methods share a label the later one wins, and an unknown label gives null.
	 */
	private String getCategoryId(String categoryName) {
		Map<String, String> result = new HashMap<>();
		String[] methodArray = PALMethodCache.getPALMethodList(true).toArray(new String[0]);
		for (String method : methodArray) {
			result.put(I18nRes.findValue("com.evvalio.apps.coe.pal", method), method);
		}
		if (result.containsKey(categoryName)) {
			return result.get(categoryName);
		} else {
			return null;
		}
	}

	@Override
	public Object validTableCell(Object param) {
		
		// param must be a JSON string with attr (containing ref), value, title and wsId; attr, ref
		// and ref.method must be present or the calls below throw.
		JSONObject paramObj = JSONObject.parseObject(param.toString());
		JSONObject attr = paramObj.getJSONObject("attr");
		String value = paramObj.getString("value");
		String title = paramObj.getString("title");			//属性名称
		String wsId = paramObj.getString("wsId");			//工作空间ID
		
		JSONObject ref = attr.getJSONObject("ref");			//属性定义
		String method = ref.getString("method");			//方法ID
		
		// The category is the method id up to its first dot, e.g. "process.epc" gives "process";
		// an id without a dot is used whole.
		String category = method;
		if (method.contains(".")) {
			category = method.substring(0, method.indexOf("."));
		}
		boolean multiple = ref.getBooleanValue("multiple");	//属性类型（单选、多选）
		String type = ref.getString("type");				//file为流程级别扩展，其他为流程节点级别扩展
		boolean isOk = false;
		String msg = "";
		
		// An empty cell is valid and clears the relations to an empty array.
		if (UtilString.isEmpty(value)) {
			isOk = true;
			attr.put("relations", new JSONArray());
		} else if (BatchUtil.containHtmlEles(value)) {
			msg = BatchUtil.eleErrMsg;
		} else {
			if ("file".equals(type)) {
				
				Set<String> repositoryIds = new HashSet<>();
				
				// Empty parts are dropped and the HashSet removes duplicates, so "a,,a" counts as
				// one value and passes the single-select check; the order in which paths are
				// checked is not fixed.
				String[] valueArr = value.split(",");
				Set<String> valueSet = new HashSet<>();
				for (int i = 0; i < valueArr.length; i++) {
					if (!UtilString.isEmpty(valueArr[i])) {
						valueSet.add(valueArr[i]);
					}
				}
				
				if (valueSet.size() > 1 && !multiple) {
					isOk = false;
					msg = "单选属性不支持多个值";
				} else {
					
					fileLoop:
					for (String path : valueSet) {
						// A leading or doubled slash leaves an empty segment and fails the path;
						// split drops trailing empty strings, so "a/b/" is walked as "a/b".
						String[] pathArr = path.split("/");
						
						// flag turns false once this path has failed inside the walk, so the
						// uniqueness checks after the walk are skipped.
						boolean flag = true;
						List<String> tmpList = new ArrayList<>();
						for (int j = 0; j < pathArr.length; j++) {
							if (UtilString.isEmpty(pathArr[j])) {
								isOk = false;
								msg = "路径[" + path + "]不存在";
								flag = false;
								break;
							}
							// The root segment seeds the candidates with the category string
							// itself, which then serves as the parent id for the first child
							// lookup.
							if (j == 0) {
								if (pathArr[j].equals(I18nRes.findValue("com.evvalio.apps.coe.pal", category))) {
									tmpList.add(category);
								} else {
									isOk = false;
									msg = "路径[" + path + "]不存在";
									flag = false;
									break;
								}
							} else {
								// Gathers matches across every current candidate and keeps all of
								// them, so a name that occurs more than once is reported as
								// ambiguous only after the last segment.
								List<String> tmpList2 = new ArrayList<>();
								for (String pid : tmpList) {
									List<PALRepositoryModel> list = PALRepositoryCache.getAllSubModelsByPid(wsId, pid);
									for (PALRepositoryModel pm : list) {
										if (!pm.isUse()) continue;
										if (pm.getName().equals(pathArr[j])) {
											// Intermediate matches are kept whatever their method;
											// only the last segment must be a non-folder model
											// whose method id contains the attribute's method.
											if (j != pathArr.length - 1) {
												tmpList2.add(pm.getId());
											} else {
												if ("default".equals(pm.getMethodId())) {
													isOk = false;
													msg = "路径[" + path + "]末级流程不允许是文件夹";
													flag = false;
													break;
												}
												// A method mismatch sets the message but not flag,
												// so other children with the same name can still
												// match; if none does, tmpList2 stays empty and the
												// not-found message below replaces this one.
												if (!pm.getMethodId().contains(method)) {
													isOk = false;
													msg = "路径[" + path + "]末级流程不符合属性范围要求";
												} else {
													tmpList2.add(pm.getId());
												}
											}
										}
									}
									if (!flag) {
										break;
									}
								}
								if (!flag) break;
								if (tmpList2.size() == 0) {
									isOk = false;
									msg = "路径[" + path + "]不存在";
									flag = false;
									break;
								}
								tmpList = tmpList2;
							}
						}
						
						// An accepted path must end on exactly one candidate that is at least 36
						// characters long; a path made of the root label alone leaves the category
						// string as its only candidate.
						if (flag) {
							if (tmpList.size() == 0) {
								isOk = false;
								msg = "路径[" + path + "]不存在";
							} else if (tmpList.size() > 1) {
								isOk = false;
								msg = "路径[" + path + "]存在多个，无法匹配";
							} else {
								// 只停在大类上时不是有效的流程ID
								if (tmpList.get(0).length() >= 36) {
									isOk = true;
									repositoryIds.add(tmpList.get(0));
									// continue skips the labelled break, so only a failing path
									// reaches it.
									continue;
								} else {
									isOk = false;
									msg = "路径[" + path + "]不存在";
								}
							}
						}
						
						// 遇到第一个错误路径即停止校验
						break fileLoop;
					}
					
				}
				
				// Relations are rebuilt from the cache for every accepted id, even if a later path
				// failed; ids not found in the cache are skipped.
				JSONArray result = new JSONArray();
				for (String id : repositoryIds) {
					PALRepositoryModel model = (PALRepositoryModel) PALRepositoryCache.getCache().get(id);
					if (model != null) {
						JSONObject object = new JSONObject();
						object.put("id", model.getId());
						object.put("versionId", model.getVersionId());
						object.put("name", model.getName());
						result.add(object);
					}
				}
				attr.put("relations", result);
				
			} else {
				
				// Shape branch: the walk is the same, but each accepted target is stored as
				// "modelId:shapeId:shapeText".
				Set<String> fileShapeIds = new HashSet<>();
				
				String[] valueArr = value.split(",");
				Set<String> valueSet = new HashSet<>();
				for (int i = 0; i < valueArr.length; i++) {
					if (!UtilString.isEmpty(valueArr[i])) {
						valueSet.add(valueArr[i]);
					}
				}
				
				if (valueSet.size() > 1 && !multiple) {
					isOk = false;
					msg = "单选属性不支持多个值";
				} else {
					
					shapeLoop:
					for (String path : valueSet) {
						String[] pathArr = path.split("/");
						
						boolean flag = true;
						List<String> tmpList = new ArrayList<>();
						for (int j = 0; j < pathArr.length; j++) {
							if (UtilString.isEmpty(pathArr[j])) {
								isOk = false;
								msg = "路径[" + path + "]不存在";
								flag = false;
								break;
							}
							if (j == 0) {
								if (pathArr[j].equals(I18nRes.findValue("com.evvalio.apps.coe.pal", category))) {
									tmpList.add(category);
								} else {
									isOk = false;
									msg = "大类路径[" + path + "]不存在";
									flag = false;
									break;
								}
							} else {
								List<String> tmpList2 = new ArrayList<>();
								for (String pid : tmpList) {
									List<PALRepositoryModel> list = PALRepositoryCache.getAllSubModelsByPid(wsId, pid);
									String repositoryName = null, shapeName = null;
									if (j == pathArr.length - 1) {
										// The last segment must split on ':' into exactly two
										// non-empty parts, e.g. "Order:Approve" gives model
										// "Order" and shape "Approve", while "Order:" or "a:b:c"
										// fails the path.
										String[] namePath = pathArr[j].split(":");
										if (namePath.length != 2 || UtilString.isEmpty(namePath[0]) || UtilString.isEmpty(namePath[1])) {
											isOk = false;
											msg = "路径[" + path + "]末级流程与节点信息错误";
											flag = false;
											break;
										} else {
											repositoryName = namePath[0];
											shapeName = namePath[1];
										}
									}
									if (j == pathArr.length - 1) {
										for (PALRepositoryModel pm : list) {
											if (!pm.isUse()) continue;
											if (pm.getName().equals(repositoryName)) {
												if ("default".equals(pm.getMethodId())) {
													isOk = false;
													msg = "路径[" + path + "]末级流程不允许是文件夹";
													flag = false;
													break;
												}
												if (!pm.getMethodId().contains(method)) {
													isOk = false;
													msg = "路径[" + path + "]末级流程不符合属性范围要求";
												} else {
													// Loads the model's process definition and adds one
													// candidate for each shape whose text equals the
													// shape name, so two shapes with the same text in
													// one model make the path ambiguous.
													String definition = PALRepositoryQueryAPIManager.getInstance().getProcessDefinition(null, pm.getId());
													List<JSONObject> shapes = ShapeUtil.getShapeJsonToJsonObject(definition);
													for (JSONObject s : shapes) {
														if (shapeName.equals(s.getString("text"))) {
															tmpList2.add(pm.getId() + ":" + s.getString("id") + ":" + s.getString("text"));
														}
													}
												}
											}
										}
									} else {
										// Intermediate segments here match by name only, with no
										// folder or method check.
										for (PALRepositoryModel pm : list) {
											if (!pm.isUse()) continue;
											if (pm.getName().equals(pathArr[j])) {
												tmpList2.add(pm.getId());
											}
										}
									}
									if (!flag) {
										break;
									}
								}
								if (!flag) break;
								if (tmpList2.size() == 0) {
									isOk = false;
									msg = "路径[" + path + "]不存在";
									flag = false;
									break;
								}
								tmpList = tmpList2;
							}
						}
						
						if (flag) {
							if (tmpList.size() == 0) {
								isOk = false;
								msg = "路径[" + path + "]不存在";
							} else if (tmpList.size() > 1) {
								isOk = false;
								msg = "路径[" + path + "]存在多个，无法匹配";
							} else {
								if (tmpList.get(0).length() >= 36) {
									isOk = true;
									fileShapeIds.add(tmpList.get(0));
									continue;
								} else {
									isOk = false;
									msg = "路径[" + path + "]不存在";
								}
							}
						}
						
						break shapeLoop;
					}
					
				}
				
				JSONArray shapes = new JSONArray();
				for (String fileShape : fileShapeIds) {
					// Index 0 is the model id, 1 the shape id and 2 the shape text, in the order
					// they were joined when the candidate was built.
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
		
		// name2 wraps the title, e.g. "Owner" gives "扩展<Owner>"; attr carries updated relations
		// only when the value had no HTML elements.
		JSONObject result = new JSONObject();
		result.put("name", title);
		result.put("name2", "扩展<" + title + ">");
		result.put("isOk", isOk);
		result.put("msg", BatchUtil.specialCharTransfer(msg));
		result.put("value", BatchUtil.specialCharTransfer(value));
		result.put("attr", attr);
		
		return result;
	}

}
