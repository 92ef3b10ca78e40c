/*
 * Finds repository process files, and optionally their shapes, that match a JSON search condition
 * and returns them as JSON rows for display. The public entry point either looks up one file by
 * uuid, or collects the files under a root that belong to a method and are editable, then narrows
 * them by name. Extended-attribute conditions come as groups: conditions in a group are ANDed and
 * groups are ORed. Before the file or shape filter runs, filterMoreAttr loads each candidate's
 * attribute data into one of the two instance maps, and that filter reads only those maps. Every
 * result path ends in getResult(List), which sorts by level and order and builds the display
 * fields.
 */
package com.evvalio.apps.coe.pal.batch.web.replace;

import com.evvalio.apps.coe.pal.batch.util.BatchUtil;
import com.evvalio.apps.coe.pal.pal.method.model.PALMethodAttributeModel;
import com.evvalio.apps.coe.pal.pal.repository.PALRepositoryAPIManager;
import com.evvalio.apps.coe.pal.pal.repository.PALRepositoryQueryAPIManager;
import com.evvalio.apps.coe.pal.pal.repository.cache.PALRepositoryAttributeCache;
import com.evvalio.apps.coe.pal.pal.repository.cache.PALRepositoryCache;
import com.evvalio.apps.coe.pal.pal.repository.cache.PALRepositoryShapeAttributeCache;
import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryAttributeModel;
import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryModel;
import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryShapeAttributeModel;
import com.evvalio.apps.coe.pal.pal.repository.util.CoeProcessLevelUtil;
import com.evvalio.bpms.org.model.UserModel;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.UtilDate;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class FilterReplaceProcess {

	/**
	 * 文件属性
	 */
	private Map<String, JSONObject> fileAttr = new HashMap<String, JSONObject>();

	/**
	 * 形状属性
	 */
	private Map<String, JSONObject> fileShapeAttr = new HashMap<String, JSONObject>();

	/**
	 * Request context, used to load process definitions and to find the current user's id for the
	 * team permission check.
	 */
	private UserContext uc;

	public FilterReplaceProcess(UserContext uc) {
		this.uc = uc;
	}

	/**
	 * Parses conditionData and returns rows of matching files; for type "shape" each row also
	 * holds a "shape" array. An empty candidate list or an unknown type gives an empty array.
	 */
	public JSONArray queryReplaceCoditionResult(String conditionData) {
		JSONObject param = JSONObject.parseObject(conditionData);
		String wsId = param.getString("wsId");
		String rootFileId = param.getString("rootFileId");
		String nameScope = param.getString("nameScope");
		String name = param.getString("name");
		String teamId = param.getString("teamId");
		String methodId = param.getString("methodId");
		String type = param.getString("type");
		String uuid = param.getString("uuid");
		JSONArray extAttr = param.getJSONArray("extAttr");

		// 根据条件查询出所有过滤后的文件
		List<PALRepositoryModel> list = new ArrayList<PALRepositoryModel>();
		// A non-empty uuid skips the root, method, team and name filters, and the single cached
		// model goes straight to the attribute stage.
		if (UtilString.isEmpty(uuid)) {
			list = filterRootFile(wsId, rootFileId, teamId, methodId, list);
			list = filterName(name, nameScope, list);
		} else {
			PALRepositoryModel model = PALRepositoryCache.getCache().get(uuid);
			if (model != null) {
				list.add(model);
			}
		}
		// Conditions are cleaned only after candidates exist, so an empty candidate list never
		// reads extAttr.
		if (list.size() > 0) {
			// 剔除无用的条件
			JSONArray validExtAttr = deleteInvalidCondition(extAttr);
			// 是否存在扩展属性过滤
			if (validExtAttr.size() > 0) {
				// 如果存在扩展属性过滤
				return filterMoreAttr(wsId, methodId, validExtAttr, type, list);
			} else {
				// 如果不存在扩展属性过滤
				return filterNoneAttrResult(wsId, methodId, type, list);
			}
		} else {
			return new JSONArray();
		}
	}

	/**
	 * 不存在扩展属性过滤
	 * 
	 * @param wsId
	 * @param methodId
	 * @param type
	 * @param list
	 * @return
	 */
	private JSONArray filterNoneAttrResult(String wsId, String methodId, String type,
			List<PALRepositoryModel> list) {
		// With no attribute conditions, "file" returns the candidates as they are, "shape" lists
		// each file's drawable elements, and any other type gives an empty array.
		if ("file".equals(type)) {
			return getResult(list);
		} else if ("shape".equals(type)) {
			List<PALRepositoryModel> tempList = new ArrayList<PALRepositoryModel>();
			JSONObject object = new JSONObject();
			for (PALRepositoryModel model : list) {
				String id = model.getId();
				List<JSONObject> shapeList = new ArrayList<JSONObject>();

				// The definition is loaded and parsed per file, so the cost grows with the number
				// of candidates.
				String define = PALRepositoryQueryAPIManager.getInstance().getProcessDefinition(uc, id);
				JSONObject definition = JSONObject.parseObject(define);
				JSONObject elements = definition.getJSONObject("elements");
				Iterator<String> ite = elements.keySet().iterator();
				while (ite.hasNext()) {
					String key = ite.next();
					// 获取元素
					JSONObject shape = elements.getJSONObject(key);
					String name = shape.getString("name");
					// A shape without a category counts as "" and so is never treated as a lane.
					String category = shape.containsKey("category") ? shape.getString("category") : "";
					// 过滤线和泳道
					if (!"linker".equals(name) && !"lane".equals(category)) {
						JSONObject shapeResult = new JSONObject();
						// Spaces are removed first, then newlines become spaces, so "Review
						// \nOrder" shows as "Review Order"; empty text falls back to title, then
						// to the element name.
						String shapeName = shape.getString("text").replace(" ", "").replace("\n", " ");
						shapeResult.put("name", UtilString.isEmpty(shapeName)
								? (UtilString.isEmpty(shape.getString("title")) ? shape.getString("name")
										: shape.getString("title"))
								: shapeName);
						shapeResult.put("id", key);
						shapeResult.put("type", shape.getString("name"));
						shapeList.add(shapeResult);
					}
				}
				// Files with no shapes left after dropping connectors and lanes are left out of
				// the result.
				if (shapeList.size() > 0) {
					Collections.sort(shapeList, (o1, o2) -> {
						return o1.getString("name").compareTo(o2.getString("name"));
					});
					tempList.add(model);
					// Shape lists are kept by file id and joined back to the rows after getResult
					// has sorted and rebuilt the file list.
					object.put(model.getId(), JSON.toJSON(shapeList));
				}
			}
			if (tempList.size() > 0) {
				JSONArray result = getResult(tempList);
				for (int i = 0; i < result.size(); i++) {
					JSONObject resultItem = result.getJSONObject(i);
					resultItem.put("shape", object.get(resultItem.getString("id")));
				}
				return result;
			} else {
				return new JSONArray();
			}
		} else {
			return new JSONArray();
		}
	}

	/**
	 * 存在扩展属性过滤
	 * 
	 * @param wsId
	 * @param methodId
	 * @param validExtAttr
	 * @param type
	 * @param list
	 * @return
	 */
	private JSONArray filterMoreAttr(String wsId, String methodId, JSONArray validExtAttr, String type,
			List<PALRepositoryModel> list) {
		// 收集条件中涉及的属性id
		Set<String> attrIds = new HashSet<String>();
		// Gathers every attribute id named in any group, so one unknown id anywhere empties the
		// whole result, not just its group.
		for (int i = 0; i < validExtAttr.size(); i++) {
			JSONArray extAttrGroup = validExtAttr.getJSONArray(i);
			for (int j = 0; j < extAttrGroup.size(); j++) {
				JSONObject obj = extAttrGroup.getJSONObject(j);
				if (obj.containsKey("propertyKey")) {
					attrIds.add(obj.getString("propertyKey"));
				}
			}
		}

		// 对文件的扩展属性进行过滤
		if ("file".equals(type)) {
			// 获取当前配置的文件属性
			List<PALRepositoryAttributeModel> fileAttrConfig = PALRepositoryAttributeCache
					.getAttributeByMethodId(wsId, methodId);
			List<PALRepositoryAttributeModel> fileAttrConfigTmp = new ArrayList<PALRepositoryAttributeModel>();
			// Only file attributes whose isDelete is "0" count as configured for this check.
			if (fileAttrConfig != null && fileAttrConfig.size() > 0) {
				for (PALRepositoryAttributeModel model : fileAttrConfig) {
					if ("0".equals(model.getIsDelete())) {
						fileAttrConfigTmp.add(model);
					}
				}
			}
			fileAttrConfig = fileAttrConfigTmp;
			Set<String> ids = new HashSet<String>();
			for (PALRepositoryAttributeModel model : fileAttrConfig) {
				ids.add(model.getAttrId());
			}
			// 如果有查询过过程属性，但是当前过程属性中不存在此属性，那么结果为空
			for (String attrId : attrIds) {
				// For example, if a condition names attribute "x" but the method has no active
				// attribute "x", list becomes empty and the method returns an empty array.
				if (!ids.contains(attrId)) {
					list = new ArrayList<PALRepositoryModel>();
					break;
				}
			}
			// Attribute data is fetched only for files that survived the check, and
			// filterFileMoreAttr must run after this loop, since it reads fileAttr.
			if (list.size() > 0) {
				for (PALRepositoryModel model : list) {
					JSONObject attrObj = CoeProcessLevelUtil.queryRepositoryMoreAttrData(wsId, model.getId(), type);
					fileAttr.put(model.getId(), attrObj);
				}
				// The filter returns a set of file ids, which getResult(Set) turns back into
				// models and rows.
				return getResult(filterFileMoreAttr(wsId, methodId, list, validExtAttr));
			}
		} else if ("shape".equals(type)) {
			// 获取当前配置的元素属性
			List<PALRepositoryShapeAttributeModel> shapeAttrConfig = PALRepositoryShapeAttributeCache
					.getAttributeListByMethod(wsId, methodId);
			// Here every configured shape attribute counts; unlike the file branch, there is no
			// isDelete filter.
			Set<String> ids = new HashSet<String>();
			for (PALRepositoryShapeAttributeModel model : shapeAttrConfig) {
				ids.add(model.getAttrId());
			}
			// 如果有查询过过程属性，但是当前过程属性中不存在此属性，那么结果为空
			for (String attrId : attrIds) {
				if (!ids.contains(attrId)) {
					list = new ArrayList<PALRepositoryModel>();
					break;
				}
			}

			// fileShapeAttr must be filled for every candidate before filterFileShapeMoreAttr,
			// which builds its shape lists only from this map.
			if (list.size() > 0) {
				for (PALRepositoryModel model : list) {
					JSONObject attrObj = CoeProcessLevelUtil.queryRepositoryMoreAttrData(wsId, model.getId(), type);
					fileShapeAttr.put(model.getId(), attrObj);
				}
				// The filter returns file id to matching shape ids, and getResult(Map) adds the
				// shape details.
				return getResult(filterFileShapeMoreAttr(wsId, methodId, list, validExtAttr));
			}
		}
		return new JSONArray();
	}

	/**
	 * 结果集处理
	 * 
	 * @param uuids
	 * @return
	 */
	private JSONArray getResult(Set<String> uuids) {
		// Ids with no cached model are dropped silently, so the row count can be smaller than the
		// id set.
		List<PALRepositoryModel> list = new ArrayList<PALRepositoryModel>();
		for (String id : uuids) {
			PALRepositoryModel model = PALRepositoryCache.getCache().get(id);
			if (model != null) {
				list.add(model);
			}
		}
		return getResult(list);
	}

	/**
	 * 结果集处理
	 * 
	 * @param map
	 * @return
	 */
	private JSONArray getResult(Map<String, JSONArray> map) {
		// Only the map keys decide which files appear; each file's shape ids are joined back after
		// sorting, by looking up the row's id in the map.
		List<PALRepositoryModel> list = new ArrayList<PALRepositoryModel>();
		for (Entry<String, JSONArray> entry : map.entrySet()) {
			PALRepositoryModel model = PALRepositoryCache.getCache().get(entry.getKey());
			if (model != null) {
				list.add(model);
			}
		}
		JSONArray result = getResult(list);
		for (int i = 0; i < result.size(); i++) {
			JSONObject object = result.getJSONObject(i);
			String id = object.getString("id");
			JSONArray shapes = map.get(id);
			// The definition is loaded again to get display names for the matched shape ids.
			String define = PALRepositoryQueryAPIManager.getInstance().getProcessDefinition(uc, id);
			JSONObject definition = JSONObject.parseObject(define);
			JSONObject elements = definition.getJSONObject("elements");
			List<JSONObject> shapeList = new ArrayList<JSONObject>();
			for (int j = 0; j < shapes.size(); j++) {
				String shapeId = shapes.getString(j);
				// A matched shape id that no longer exists in the definition is skipped, not
				// reported.
				if (elements.containsKey(shapeId)) {
					JSONObject shapeObj = elements.getJSONObject(shapeId);
					JSONObject shapeResult = new JSONObject();
					String name = shapeObj.getString("text").replace(" ", "").replace("\n", " ");
					String type = shapeObj.getString("name");
					shapeResult.put("name", UtilString.isEmpty(name)
							? (UtilString.isEmpty(shapeObj.getString("title")) ? shapeObj.getString("name")
									: shapeObj.getString("title"))
							: name);
					shapeResult.put("id", shapeId);
					shapeResult.put("type", type);
					shapeList.add(shapeResult);
				}
			}
			// Shapes are sorted by display name in natural string order.
			Collections.sort(shapeList, (o1, o2) -> {
				return o1.getString("name").compareTo(o2.getString("name"));
			});
			object.put("shape", JSON.toJSON(shapeList));
		}
		return result;
	}

	/**
	 * 结果集处理
	 * 
	 * @param list
	 * @return
	 */
	private JSONArray getResult(List<PALRepositoryModel> list) {
		// Builds one JSON row per model with id, name with version suffix, integer version, plain
		// name, version id, method code, update time, updater display name and full path.
		JSONArray result = new JSONArray();
		if (list.size() > 0) {
			// Sorts the caller's list in place, so the caller's list order changes too.
			Collections.sort(list, new LevelOrderComparator());
			for (PALRepositoryModel model : list) {
				JSONObject object = new JSONObject();
				// id
				String id = model.getId();
				// 过程名称
				String name = model.getName() + "(v" + model.getVersion() + ")";
				// 版本号
				int version = (int) model.getVersion();
				String name2 = model.getName();
				// 版本id
				String versionId = model.getVersionId();
				// 过程分类
				String methodId = model.getMethodId();
				String updateDate = UtilDate.datetimeFormat(model.getModifyDate());
				// 更新人
				String updateUser = model.getModifyUser();
				// The modify user id is swapped for the user's display name when the organization
				// lookup finds that user; otherwise the raw id stays.
				UserModel user = SDK.getORGAPI().getUser(updateUser);
				if (user != null) {
					updateUser = user.getUserName();
				}
				// 完整路径
				StringBuilder sBuilder = new StringBuilder();
				Set<String> idSets = new HashSet<String>();
				// The path starts with the file's own name, and getFilePath adds ancestors in
				// front; the file's id is seeded into idSets so a cycle back to it stops the walk.
				sBuilder.append(model.getName());
				idSets.add(model.getId());
				getFilePath(model, sBuilder, idSets);
				String namePath = sBuilder.toString();

				object.put("id", id);
				object.put("name", name);
				object.put("version", version);
				object.put("name2", name2);
				object.put("versionId", versionId);
				// Keeps the segment after the last dot and upper-cases it, so "process.epc"
				// becomes "EPC" and "epc" becomes "EPC".
				object.put("methodId",
						methodId.contains(".")
								? methodId.substring(methodId.lastIndexOf(".") + 1).toUpperCase() : methodId.toUpperCase());
				object.put("updateDate", updateDate);
				object.put("updateUser", updateUser);
				object.put("namePath", namePath);
				result.add(object);
			}
		}
		return result;
	}

	/**
	 * 获取文件路径
	 * 
	 * @param model
	 * @param sBuilder
	 */
	private void getFilePath(PALRepositoryModel model, StringBuilder sBuilder, Set<String> idSets) {
		// Recursion goes on only while the parent id has length 36, so a shorter parent id such as
		// "process" ends the walk; idSets stops cycles.
		if (model.getParentId().length() == 36 && !idSets.contains(model.getParentId())) {
			String parentId = model.getParentId();
			PALRepositoryModel parentModel = PALRepositoryCache.getCache().get(parentId);
			if (parentModel == null) {
				// If the parent id is not a cached model id, it is tried as a version id, and the
				// first version marked in use is taken.
				List<PALRepositoryModel> list = PALRepositoryCache.getByVersionId(parentId);
				if (list != null && list.size() > 0) {
					for (PALRepositoryModel listModel : list) {
						if (listModel.isUse()) {
							parentModel = listModel;
							break;
						}
					}
				}
			}
			if (parentModel != null) {
				// Each ancestor is put in front, so file A under B under C gives "C/B/A".
				sBuilder.insert(0, parentModel.getName() + "/");
				idSets.add(parentModel.getId());
				getFilePath(parentModel, sBuilder, idSets);
			}
		}
	}

	/**
	 * 按文件扩展属性条件过滤
	 * 
	 * @param wsId
	 * @param methodId
	 * @param list
	 * @param validExtAttr
	 * @return
	 */
	private Set<String> filterFileMoreAttr(String wsId, String methodId, List<PALRepositoryModel> list,
			JSONArray validExtAttr) {
		// Method attributes by key; conditions whose key is not a valid method attribute are
		// skipped and do not narrow the set.
		List<PALMethodAttributeModel> methodAttrModels = PALRepositoryAPIManager.getInstance()
				.getValidAttributeModels(wsId, methodId);
		Map<String, PALMethodAttributeModel> attributeModelMap = new HashMap<String, PALMethodAttributeModel>();
		if (methodAttrModels != null) {
			for (PALMethodAttributeModel attr : methodAttrModels) {
				attributeModelMap.put(attr.getKey(), attr);
			}
		}

		Set<String> result = new HashSet<String>();
		// Each group starts again from all candidates; its conditions narrow the ids one after
		// another (AND), and each group's survivors are added to the result (OR).
		for (int i = 0; i < validExtAttr.size(); i++) {
			JSONArray groupConditionArr = validExtAttr.getJSONArray(i);
			Set<String> ids = new HashSet<String>();
			for (PALRepositoryModel model : list) {
				ids.add(model.getId());
			}
			for (int j = 0; j < groupConditionArr.size(); j++) {
				JSONObject condition = groupConditionArr.getJSONObject(j);
				String conditionAttrId = condition.getString("propertyKey");
				String conditionAttrType = condition.getString("propertyType");
				String conditionScope = condition.getString("propertyCondition");
				String conditionValue = condition.getString("propertyValue");
				// A condition with an unknown key is ignored, so a group made only of such
				// conditions returns every candidate.
				if (attributeModelMap.containsKey(conditionAttrId)) {
					Set<String> tmpIds = new HashSet<String>();
					for (String id : ids) {
						boolean isOk = false;
						JSONObject attrData = fileAttr.get(id);
						// A file with no or empty attribute data fails every applicable condition,
						// including "null".
						if (attrData != null && !attrData.isEmpty()) {

							// A missing attribute key is treated as an empty string, and spaces
							// are stripped from both sides before any comparison.
							String attrValue = attrData.containsKey(conditionAttrId)
									? attrData.getString(conditionAttrId) : "";

							attrValue = attrValue.replace(" ", "");
							conditionValue = conditionValue.replace(" ", "");

							// Relation and organization values are JSON; both sides are turned
							// into sorted, distinct id lists before comparing.
							if ("relation".equals(conditionAttrType) || "awsorg".equals(conditionAttrType)) {
								// 关联类的属性
								String relationType = "";
								if ("relation".equals(conditionAttrType)) {
									relationType = JSONObject
											.parseObject(attributeModelMap.get(conditionAttrId).getRef())
											.getString("type");
								}
								// For a relation attribute, the type in the attribute's ref JSON
								// decides whether file version ids or shape ids are compared.
								List<String> attrValueList = getRepositoryRelationResult(conditionAttrType, conditionAttrId,
										attrValue, relationType);
								List<String> conditionValueList = getRepositoryRelationResult(conditionAttrType,
										conditionAttrId, conditionValue, relationType);
								switch (conditionScope) {
								case "null":
									// 为空值
									if (attrValueList == null || attrValueList.size() == 0) {
										isOk = true;
									}
									break;
								case "notNull":
									// 不为空值
									if (attrValueList != null && attrValueList.size() > 0) {
										isOk = true;
									}
									break;
								case "equals":
									// 等于
									if (String.join(",", attrValueList).equals(String.join(",", conditionValueList))) {
										isOk = true;
									}
									break;
								case "notEquals":
									// 不等于
									if (!String.join(",", attrValueList).equals(String.join(",", conditionValueList))) {
										isOk = true;
									}
									break;
								case "contain":
									// 包含于
									boolean isContinue = true;
									// Passes when every condition id is in the attribute list; an
									// empty condition list passes.
									for (String conditionItem : conditionValueList) {
										if (!attrValueList.contains(conditionItem)) {
											isContinue = false;
											break;
										}
									}
									if (isContinue) {
										isOk = true;
									}
									break;
								case "notContain":
									// 不包含于
									boolean isNotContinue = false;
									// Passes when at least one condition id is missing from the
									// attribute list, so an empty condition list fails.
									for (String conditionItem : conditionValueList) {
										if (!attrValueList.contains(conditionItem)) {
											isNotContinue = true;
											break;
										}
									}
									if (isNotContinue) {
										isOk = true;
									}
									break;
								default:
									break;
								}
							} else {
								if ("select_m".equals(conditionAttrType)) {
									// 多选列表元素 值要排序
									switch (conditionScope) {
									case "null":
										// 为空值
										if (UtilString.isEmpty(attrValue)) {
											isOk = true;
										}
										break;
									case "notNull":
										// 不为空值
										if (!UtilString.isEmpty(attrValue)) {
											isOk = true;
										}
										break;
									case "equals":
										// 等于
										if (sortStrArr(conditionValue, ",").equals(sortStrArr(attrValue, ","))) {
											isOk = true;
										}
										break;
									case "notEquals":
										// 不等于
										if (!sortStrArr(conditionValue, ",").equals(sortStrArr(attrValue, ","))) {
											isOk = true;
										}
										break;
									case "contain":
										// 包含于
										List<String> attrValueList = Arrays.asList(attrValue.split(","));
										// Contain here is item-based: every comma-separated
										// condition item must be one of the attribute items.
										List<String> conditionValueList = Arrays.asList(conditionValue.split(","));
										boolean isContinue = true;
										for (String conditionItem : conditionValueList) {
											if (!attrValueList.contains(conditionItem)) {
												isContinue = false;
												break;
											}
										}
										if (isContinue) {
											isOk = true;
										}
										break;
									case "notContain":
										// 不包含于
										List<String> notContainAttrList = Arrays.asList(attrValue.split(","));
										List<String> notContainConditionList = Arrays.asList(conditionValue.split(","));
										boolean isNotContinue = false;
										for (String conditionItem : notContainConditionList) {
											if (!notContainAttrList.contains(conditionItem)) {
												isNotContinue = true;
												break;
											}
										}
										if (isNotContinue) {
											isOk = true;
										}
										break;
									}
								} else {
									switch (conditionScope) {
									case "null":
										// 为空值
										if (UtilString.isEmpty(attrValue)) {
											isOk = true;
										}
										break;
									case "notNull":
										// 不为空值
										if (!UtilString.isEmpty(attrValue)) {
											isOk = true;
										}
										break;
									case "equals":
										// 等于
										if (conditionValue.equals(attrValue)) {
											isOk = true;
										}
										break;
									case "notEquals":
										// 不等于
										if (!conditionValue.equals(attrValue)) {
											isOk = true;
										}
										break;
									case "contain":
										// 包含于
										if (attrValue.contains(conditionValue)) {
											isOk = true;
										}
										break;
									case "notContain":
										// 不包含于
										if (!attrValue.contains(conditionValue)) {
											isOk = true;
										}
										break;
									}
								}
							}

							// Only ids that pass this condition survive into the next condition of
							// the group.
							if (isOk) {
								tmpIds.add(id);
							}
						}
					}
					// The narrowed set replaces ids, so later conditions in the group see only
					// survivors (AND).
					ids = tmpIds;
				}
			}
			// Survivors of this group are unioned into the result, so a file may match any group
			// (OR).
			if (ids.size() > 0) {
				result.addAll(ids);
			}
		}
		return result;
	}

	/**
	 * 按形状扩展属性条件过滤
	 * 
	 * @param wsId
	 * @param methodId
	 * @param list
	 * @param validExtAttr
	 * @return
	 */
	private Map<String, JSONArray> filterFileShapeMoreAttr(String wsId, String methodId, List<PALRepositoryModel> list,
			JSONArray validExtAttr) {
		// Same method-attribute lookup as the file filter; unknown condition keys are skipped.
		List<PALMethodAttributeModel> methodAttrModels = PALRepositoryAPIManager.getInstance()
				.getValidAttributeModels(wsId, methodId);
		Map<String, PALMethodAttributeModel> attributeModelMap = new HashMap<String, PALMethodAttributeModel>();
		if (methodAttrModels != null) {
			for (PALMethodAttributeModel attr : methodAttrModels) {
				attributeModelMap.put(attr.getKey(), attr);
			}
		}
		Map<String, JSONArray> result = new HashMap<String, JSONArray>();
		for (int i = 0; i < validExtAttr.size(); i++) {
			// For each group, rebuilds file id to all shape ids that have attribute data, taken
			// from fileShapeAttr's keys.
			Map<String, JSONArray> map = new HashMap<String, JSONArray>();
			for (PALRepositoryModel model : list) {
				if (fileShapeAttr.containsKey(model.getId())) {
					JSONObject shapes = fileShapeAttr.get(model.getId());
					for (Entry<String, Object> entry : shapes.entrySet()) {
						String shapeId = entry.getKey();
						if (map.containsKey(model.getId())) {
							map.get(model.getId()).add(shapeId);
						} else {
							JSONArray shapeArr = new JSONArray();
							shapeArr.add(shapeId);
							map.put(model.getId(), shapeArr);
						}
					}
				}
			}
			JSONArray groupConditionArr = validExtAttr.getJSONArray(i);
			for (int j = 0; j < groupConditionArr.size(); j++) {
				JSONObject condition = groupConditionArr.getJSONObject(j);
				String conditionAttrId = condition.getString("propertyKey");
				String conditionAttrType = condition.getString("propertyType");
				String conditionScope = condition.getString("propertyCondition");
				String conditionValue = condition.getString("propertyValue");
				// As in the file filter, each known condition narrows the shapes per file, and a
				// file with no passing shape drops out of the map.
				if (attributeModelMap.containsKey(conditionAttrId)) {
					Map<String, JSONArray> tempMap = new HashMap<String, JSONArray>();
					for (Entry<String, JSONArray> entry : map.entrySet()) {
						String uuid = entry.getKey();
						JSONArray shapes = entry.getValue();
						for (int k = 0; k < shapes.size(); k++) {
							String shapeId = shapes.getString(k);
							// uuid comes from map, which holds only files present in
							// fileShapeAttr, so this lookup has a value.
							JSONObject shapeAttrData = fileShapeAttr.get(uuid).getJSONObject(shapeId);
							boolean isOk = false;
							// A shape with no or empty attribute data fails every condition, and
							// its attribute values are compared with the same rules as the file
							// filter.
							if (shapeAttrData != null && !shapeAttrData.isEmpty()) {

								String attrValue = shapeAttrData.containsKey(conditionAttrId)
										? shapeAttrData.getString(conditionAttrId) : "";

								attrValue = attrValue.replace(" ", "");
								conditionValue = conditionValue.replace(" ", "");

								if ("relation".equals(conditionAttrType) || "awsorg".equals(conditionAttrType)) {
									// 关联类的属性
									String relationType = "";
									if ("relation".equals(conditionAttrType)) {
										relationType = JSONObject
												.parseObject(attributeModelMap.get(conditionAttrId).getRef())
												.getString("type");
									}
									List<String> attrValueList = getRepositoryRelationResult(conditionAttrType,
											conditionAttrId, attrValue, relationType);
									List<String> conditionValueList = getRepositoryRelationResult(conditionAttrType,
											conditionAttrId, conditionValue, relationType);

									switch (conditionScope) {
									case "null":
										// 为空值
										if (attrValueList == null || attrValueList.size() == 0) {
											isOk = true;
										}
										break;
									case "notNull":
										// 不为空值
										if (attrValueList != null && attrValueList.size() > 0) {
											isOk = true;
										}
										break;
									case "equals":
										// 等于
										if (String.join(",", attrValueList)
												.equals(String.join(",", conditionValueList))) {
											isOk = true;
										}
										break;
									case "notEquals":
										// 不等于
										if (!String.join(",", attrValueList)
												.equals(String.join(",", conditionValueList))) {
											isOk = true;
										}
										break;
									case "contain":
										// 包含于
										boolean isContinue = true;
										for (String conditionItem : conditionValueList) {
											if (!attrValueList.contains(conditionItem)) {
												isContinue = false;
												break;
											}
										}
										if (isContinue) {
											isOk = true;
										}
										break;
									case "notContain":
										// 不包含于
										boolean isNotContinue = false;
										for (String conditionItem : conditionValueList) {
											if (!attrValueList.contains(conditionItem)) {
												isNotContinue = true;
												break;
											}
										}
										if (isNotContinue) {
											isOk = true;
										}
										break;
									}
								} else {
									if ("select_m".equals(conditionAttrType)) {
										// 多选列表元素 值要排序
										switch (conditionScope) {
										case "null":
											// 为空值
											if (UtilString.isEmpty(attrValue)) {
												isOk = true;
											}
											break;
										case "notNull":
											// 不为空值
											if (!UtilString.isEmpty(attrValue)) {
												isOk = true;
											}
											break;
										case "equals":
											// 等于
											if (sortStrArr(conditionValue, ",").equals(sortStrArr(attrValue, ","))) {
												isOk = true;
											}
											break;
										case "notEquals":
											// 不等于
											if (!sortStrArr(conditionValue, ",").equals(sortStrArr(attrValue, ","))) {
												isOk = true;
											}
											break;
										case "contain":
											// 包含于
											List<String> attrValueList = Arrays.asList(attrValue.split(","));
											List<String> conditionValueList = Arrays.asList(conditionValue.split(","));
											boolean isContinue = true;
											for (String conditionItem : conditionValueList) {
												if (!attrValueList.contains(conditionItem)) {
													isContinue = false;
													break;
												}
											}
											if (isContinue) {
												isOk = true;
											}
											break;
										case "notContain":
											// 不包含于
											List<String> notContainAttrList = Arrays.asList(attrValue.split(","));
											List<String> notContainConditionList = Arrays
													.asList(conditionValue.split(","));
											boolean isNotContinue = false;
											for (String conditionItem : notContainConditionList) {
												if (!notContainAttrList.contains(conditionItem)) {
													isNotContinue = true;
													break;
												}
											}
											if (isNotContinue) {
												isOk = true;
											}
											break;
										}
									} else {
										switch (conditionScope) {
										case "null":
											// 为空值
											if (UtilString.isEmpty(attrValue)) {
												isOk = true;
											}
											break;
										case "notNull":
											// 不为空值
											if (!UtilString.isEmpty(attrValue)) {
												isOk = true;
											}
											break;
										case "equals":
											// 等于
											if (conditionValue.equals(attrValue)) {
												isOk = true;
											}
											break;
										case "notEquals":
											// 不等于
											if (!conditionValue.equals(attrValue)) {
												isOk = true;
											}
											break;
										case "contain":
											// 包含于
											if (attrValue.contains(conditionValue)) {
												isOk = true;
											}
											break;
										case "notContain":
											// 不包含于
											if (!attrValue.contains(conditionValue)) {
												isOk = true;
											}
											break;
										}
									}
								}

								// Passing shape ids are grouped under their file id in the next
								// map.
								if (isOk) {
									if (tempMap.containsKey(uuid)) {
										tempMap.get(uuid).add(shapeId);
									} else {
										JSONArray shapeArr = new JSONArray();
										shapeArr.add(shapeId);
										tempMap.put(uuid, shapeArr);
									}
								}
							}
						}
					}
					// The narrowed map replaces map, so the group's conditions AND together per
					// shape.
					map = tempMap;
				}
			}
			// Merges this group's shapes into the result per file, skipping shape ids already
			// present, so groups OR together without duplicates.
			if (map.size() > 0) {
				for (Entry<String, JSONArray> entry : map.entrySet()) {
					String uuid = entry.getKey();
					JSONArray shapes = entry.getValue();
					if (shapes != null) {
						for (int j = 0; j < shapes.size(); j++) {
							String shapeId = shapes.getString(j);
							if (result.containsKey(uuid)) {
								if (!result.get(uuid).contains(shapeId)) {
									result.get(uuid).add(shapeId);
								}
							} else {
								JSONArray shapeArr = new JSONArray();
								shapeArr.add(shapeId);
								result.put(uuid, shapeArr);
							}
						}
					}
				}
			}
		}
		return result;
	}

	/**
	 * 获取关联属性的值
	 * 
	 * @param conditionAttrType
	 * @param conditionAttrId
	 * @param attrValue
	 * @return
	 */
	private List<String> getRepositoryRelationResult(String conditionAttrType, String conditionAttrId, String attrValue,
			String relationType) {
		// Collects ids in a set so duplicates collapse, then returns them sorted; an empty value
		// gives an empty list.
		Set<String> ids = new HashSet<String>();
		if ("relation".equals(conditionAttrType)) {
			if (!UtilString.isEmpty(attrValue)) {
				JSONArray array = JSONArray.parseArray(attrValue);
				if (array == null || array.isEmpty()) {
					return new ArrayList<String>();
				} else {
					// File relations are compared by version id: the related id is tried as a
					// model id first, then as a version id, taking the first match.
					if ("file".equals(relationType)) {
						for (int i = 0; i < array.size(); i++) {
							JSONObject object = array.getJSONObject(i);
							String relationFileId = object.getString("relationFileId");
							String versionId = "";
							PALRepositoryModel model = PALRepositoryCache.getCache().get(relationFileId);
							if (model == null) {
								// A related id found in neither lookup adds nothing to the list.
								List<PALRepositoryModel> list = PALRepositoryCache.getByVersionId(relationFileId);
								if (list != null && list.size() > 0) {
									versionId = list.get(0).getVersionId();
								}
							} else {
								versionId = model.getVersionId();
							}
							if (!UtilString.isEmpty(versionId)) {
								ids.add(versionId);
							}
						}
					} else {
						for (int i = 0; i < array.size(); i++) {
							JSONObject object = array.getJSONObject(i);
							String relationShapeId = object.getString("relationShapeId");
							if (!UtilString.isEmpty(relationShapeId)) {
								ids.add(relationShapeId);
							}
						}
					}
				}
			}
		} else if ("awsorg".equals(conditionAttrType)) {
			// An organization value is a JSON object whose keys are the selected ids; its values
			// are ignored.
			if (!UtilString.isEmpty(attrValue)) {
				JSONObject object = JSONObject.parseObject(attrValue);
				for (Entry<String, Object> entry : object.entrySet()) {
					ids.add(entry.getKey());
				}
			}
		}
		// Sorting makes list equality independent of the order stored in the JSON.
		List<String> result = new ArrayList<String>(ids);
		Collections.sort(result);
		return result;
	}

	/**
	 * 对字符串数组排序
	 * 
	 * @param text
	 * @param regex
	 * @return
	 */
	private String sortStrArr(String text, String regex) {
		// regex is both the split pattern and the join text, which works for "," since it has no
		// regex meaning: "c,a,b" becomes "a,c,b" sorted to "a,b,c".
		List<String> strList = Arrays.asList(text.split(regex));
		Collections.sort(strList);
		return StringUtils.join(strList.toArray(), regex);
	}

	/**
	 * 删除无效的条件
	 * 
	 * @param extAttr
	 * @return
	 */
	private JSONArray deleteInvalidCondition(JSONArray extAttr) {
		// Returns the groups with unusable conditions removed; a group that ends up empty is
		// dropped, and a null or empty input gives an empty array.
		JSONArray result = new JSONArray();
		if (extAttr == null || extAttr.size() == 0) {
			return result;
		} else {
			for (int i = 0; i < extAttr.size(); i++) {
				JSONArray groupArr = extAttr.getJSONArray(i);
				JSONArray groupResult = new JSONArray();
				for (int j = 0; j < groupArr.size(); j++) {
					JSONObject conditionObj = groupArr.getJSONObject(j);
					String propertyType = conditionObj.getString("propertyType");
					if (!UtilString.isEmpty(propertyType)) {
						String propertyCondition = conditionObj.getString("propertyCondition");
						// Empty and non-empty tests need no value, so they are kept whatever
						// propertyValue holds.
						if ("null".equals(propertyCondition) || "notNull".equals(propertyCondition)) {
							groupResult.add(conditionObj);
						} else {
							String propertyValue = conditionObj.getString("propertyValue");
							propertyValue = propertyValue.replace(" ", "");
							// Other conditions are kept only if the value, with spaces removed, is
							// not empty and not an empty JSON object or array.
							if (!UtilString.isEmpty(propertyValue) && !"{}".equals(propertyValue)
									&& !"[]".equals(propertyValue)) {
								groupResult.add(conditionObj);
							}
						}
					}
				}
				if (groupResult.size() > 0) {
					result.add(groupResult);
				}
			}
			return result;
		}
	}

	/**
	 * 按照名称过滤
	 * 
	 * @param name
	 * @param nameScope
	 * @param list
	 * @return
	 */
	private List<PALRepositoryModel> filterName(String name, String nameScope, List<PALRepositoryModel> list) {
		// An empty name means no name filter, and the list comes back unchanged.
		if (UtilString.isEmpty(name)) {
			return list;
		}
		List<PALRepositoryModel> matchedList = new ArrayList<PALRepositoryModel>();
		// "equals" needs an exact, case-sensitive match of the whole name.
		if ("equals".equals(nameScope)) {
			for (PALRepositoryModel model : list) {
				if (name.equals(model.getName())) {
					matchedList.add(model);
				}
			}
		}
		if ("contain".equals(nameScope)) {
			for (PALRepositoryModel model : list) {
				if (model.getName().contains(name)) {
					matchedList.add(model);
				}
			}
		}
		// Any scope other than "equals" or "contain" leaves matchedList empty, so every file is
		// filtered out.
		list = matchedList;
		return list;
	}

	/**
	 * 过滤根目录
	 * 
	 * @param wsId
	 * @param rootFileId
	 * @param teamId
	 * @param methodId
	 * @param list
	 * @return
	 */
	private List<PALRepositoryModel> filterRootFile(String wsId, String rootFileId, String teamId, String methodId,
			List<PALRepositoryModel> list) {
		// With no root given, the search starts from the "process" root.
		if (UtilString.isEmpty(rootFileId)) {
			rootFileId = "process";
		}
		// Fills list with all descendants of the root; the new set is passed in for the cache
		// call's own tracking.
		PALRepositoryCache.getAllChildrenModelsByPid(wsId, rootFileId, list, new HashSet<String>());
		List<PALRepositoryModel> tmpList = new ArrayList<PALRepositoryModel>();
		if (UtilString.isEmpty(teamId)) {
			for (PALRepositoryModel model : list) {
				// Keeps files of the requested method that are not published, stopped or in
				// approval.
				if (methodId.equals(model.getMethodId()) && !model.isPublish() && !model.isStop()
						&& !model.isApproval()) {
					tmpList.add(model);
				}
			}
		} else {
			// With a team, a file must also have a version id in the set this user may access in
			// that team.
			Set<String> permVersionIds = BatchUtil.getPermVersionIds(wsId, teamId, uc.getUID());
			for (PALRepositoryModel model : list) {
				if (methodId.equals(model.getMethodId()) && permVersionIds.contains(model.getVersionId()) && !model.isPublish()
						&& !model.isStop() && !model.isApproval()) {
					tmpList.add(model);
				}
			}
		}
		list = tmpList;
		return list;
	}

	/**
	 * Orders models by level ascending, then by order index ascending within a level; both are
	 * unboxed Integers.
	 */
	private class LevelOrderComparator implements Comparator<PALRepositoryModel> {

		@Override
		public int compare(PALRepositoryModel cmp1, PALRepositoryModel cmp2) {
			Integer level1 = cmp1.getLevel();
			Integer level2 = cmp2.getLevel();
			int result = level1.compareTo(level2);
			// Ties on level fall back to order index, so siblings keep their configured order.
			if (result == 0) {
				Integer index1 = cmp1.getOrderIndex();
				Integer index2 = cmp2.getOrderIndex();
				result = index1.compareTo(index2);
			}
			return result;
		}
	}

}
