/*
 * Reads, summarizes and rewrites diagram definitions stored as JSON whose "elements" object maps
 * element ids to elements; each element has a "name" ("linker" marks a connector), text fields and
 * usually a "dataAttributes" array of attribute blocks. The read methods walk the elements, mostly
 * skip linkers and shapes without dataAttributes, and project each shape into a map or JSON
 * summary; getCustom flattens a dataAttributes array into one object and is reused by several of
 * them. The rewrite methods change the parsed tree (new ids, copied attribute blocks, group ids)
 * and either return it as text or write it back through UtilFile. Caller-owned maps of shape sets
 * keyed by file or group id are filled and updated by shapeJsonToObject, fileJsonToObject and
 * updateRelevanceShapes, and writeShapMapToFile saves such a map on a background thread.
 */
package com.evvalio.apps.coe.pal.pal.repository.designer.util;

import com.evvalio.apps.coe.pal.pal.method.model.PALMethodAttributeModel;
import com.evvalio.apps.coe.pal.pal.repository.PALRepositoryQueryAPIManager;
import com.evvalio.apps.coe.pal.pal.repository.cache.PALRepositoryCache;
import com.evvalio.apps.coe.pal.pal.repository.designer.CoeDesignerShapeAPIManager;
import com.evvalio.apps.coe.pal.pal.repository.designer.constant.CoeDesignerConstant;
import com.evvalio.apps.coe.pal.pal.repository.designer.relation.cache.DesignerShapeRelationCache;
import com.evvalio.apps.coe.pal.pal.repository.designer.relation.model.DesignerShapeRelationModel;
import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryModel;
import com.evvalio.apps.coe.pal.system.util.StringUtil;
import com.evvalio.bpms.org.model.DepartmentModel;
import com.evvalio.bpms.org.model.RoleModel;
import com.evvalio.bpms.org.model.UserModel;
import com.evvalio.bpms.util.UUIDGener;
import com.evvalio.bpms.util.UtilFile;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

public class ShapeUtil {

	/**
	 * Element names kept by getShapeJson(List) and getShapeJson2(List); an element whose name is
	 * not in this set is dropped from their results. Filled once by the static block below.
	 */
	private static Set<String> processNames = new HashSet<String>();
	static {
		processNames.add("control");
		processNames.add("risk");
		processNames.add("item");
		processNames.add("regulation");
		processNames.add("procedure");
		processNames.add("method");
		processNames.add("manualOperation");
		processNames.add("predefinedProcess");
		processNames.add("callActivityCallingProcess");
		processNames.add("businessRuleTask");
		processNames.add("scriptTask");
		processNames.add("sendTask");
		processNames.add("userTask");
		processNames.add("serviceTask");
		processNames.add("manualTask");
		processNames.add("receiveTask");
		processNames.add("process");
	}

	/**
	 * 根据json文件内容获取图形对象内容
	 * 
	 * @param messageJson
	 *            json文件
	 * @param uuid
	 *            文件id
	 * @param plName
	 *            流程域名
	 * @return 文件中描述的图表元素内容
	 */
	public static List<Map<String, Object>> getShapeList(String messageJson, String uuid, String plName) {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		JSONObject definition = JSONObject.parseObject(messageJson);
		JSONObject elements = definition.getJSONObject("elements");
		// Each element is visited once, in the order of the parsed object's key set.
		for (Entry<String, Object> entry : elements.entrySet()) {
			String key = entry.getKey();
			JSONObject shape = elements.getJSONObject(key);
			String name = shape.getString("name");
			// Linkers and shapes without dataAttributes are skipped, so only attributed shapes
			// reach the result.
			if (!"linker".equals(name)) {
				if (shape.get("dataAttributes") != null) {
					String shapeId = shape.getString("id");
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("id", shapeId);
					map.put("title", shape.getString("title"));
					map.put("text", shape.getString("text"));
					// Every kept shape must carry a category, since replace is called on it
					// directly; underscores become dots, e.g. "process_bpmn" turns into
					// "process.bpmn".
					map.put("category", shape.getString("category").replace("_", "."));
					map.put("type", name);
					map.put("uuid", uuid);
					// "name" holds the same shape text as "text".
					map.put("name", shape.getString("text"));
					map.put("plName", plName);
					// Values are resolved against repository metadata, so uuid must name a file
					// present in PALRepositoryCache.
					JSONArray attributeValArr = getShapeAttributeValArr(uuid, shapeId, shape);
					// "number" is copied from the resolved attribute whose key is "number"; if
					// none exists the map has no "number" entry, and if several exist the last one
					// wins.
					for (int i = 0; i < attributeValArr.size(); i++) {
						JSONObject obj = attributeValArr.getJSONObject(i);
						if ("number".equals(obj.getString("key"))) {
							map.put("number", obj.getString("value"));
						}
					}
					map.put("attributes", attributeValArr);
					list.add(map);
				}
			}
		}
		return list;

	}

	/**
	 * 获取符合解析规则的图形属性
	 * 
	 * @param uuid
	 * @param shapeId
	 * @param shapeObject
	 * @return
	 */
	public static JSONArray getShapeAttributeValArr(String uuid, String shapeId, JSONObject shapeObject) {
		// Gets one entry per attribute definition returned by the method configuration, in that
		// order, each holding key, name, type and a display value.
		JSONArray result = new JSONArray();
		// 根据文件ID获取对应的仓库实体类
		PALRepositoryModel model = PALRepositoryCache.getCache().get(uuid);
		String methodId = model.getMethodId();
		String wsId = model.getWsId();
		// 获取描述的属性对象
		JSONObject dataAttributes = ShapeUtil.getCustom(shapeObject.getJSONArray("dataAttributes"));
		JSONArray attributesJsonArray = dataAttributes.containsKey("attributesJsonArray")
				? dataAttributes.getJSONArray("attributesJsonArray") : new JSONArray();
		// Stored attribute data by key; only entries with a non-empty groupPath and a non-empty
		// type are kept, and a later entry with the same key replaces an earlier one.
		Map<String, JSONObject> attrDataMap = new HashMap<String, JSONObject>();
		for (Object obj : attributesJsonArray) {
			if (obj == null) {
				continue;
			}
			JSONObject jsonObj = (JSONObject) obj;
			if (jsonObj.containsKey("groupPath") && !UtilString.isEmpty(jsonObj.getString("groupPath"))) {
				// When type is missing but textarea is present, textarea's value is copied into
				// type; this changes the shape's JSON in place.
				if (!jsonObj.containsKey("type") && jsonObj.containsKey("textarea")) {
					jsonObj.put("type", jsonObj.get("textarea"));
				}
				if (jsonObj.containsKey("type") && !UtilString.isEmpty(jsonObj.getString("type"))) {
					attrDataMap.put(jsonObj.getString("key"), jsonObj);
				}
			}
		}
		// The definitions depend on the shape's element name, so two shapes of the same kind get
		// the same list of keys.
		List<PALMethodAttributeModel> methodAttrModels = CoeDesignerShapeAPIManager.getInstance()
				.getValidAndUseAttributeModels(wsId, methodId, shapeObject.getString("name"), methodId);
		for (PALMethodAttributeModel methodAttrModel : methodAttrModels) {
			JSONObject obj = new JSONObject();
			obj.put("key", methodAttrModel.getKey());
			obj.put("name", methodAttrModel.getNewTitle());
			obj.put("type", methodAttrModel.getType());
			String key = methodAttrModel.getKey();
			// Stays empty when the shape holds no stored data for this key, so every definition
			// still produces an entry.
			String attrValue = "";
			if (attrDataMap.containsKey(key)) {
				JSONObject jsonObj = attrDataMap.get(key);
				String type = methodAttrModel.getType();

				// Plain types take the stored value as text, or an empty string when the entry has
				// no value.
				if ("string".equals(type)) {
					attrValue = jsonObj.containsKey("value") ? jsonObj.getString("value") : "";
				} else if ("number".equals(type)) {
					attrValue = jsonObj.containsKey("value") ? jsonObj.getString("value") : "";
				} else if ("textarea".equals(type)) {
					attrValue = jsonObj.containsKey("value") ? jsonObj.getString("value") : "";
				} else if ("boolean".equals(type)) {
					attrValue = jsonObj.containsKey("value") ? jsonObj.getString("value") : "";
				} else if ("select".equals(type)) {
					attrValue = jsonObj.containsKey("value") ? jsonObj.getString("value") : "";
				} else if ("select_m".equals(type)) {
					attrValue = jsonObj.containsKey("value") ? jsonObj.getString("value") : "";
					String[] values = attrValue.split(",");
					List<String> valueList = new ArrayList<String>();
					for (int i = 0; i < values.length; i++) {
						if (!UtilString.isEmpty(values[i])) {
							valueList.add(values[i]);
						}
					}
					attrValue = StringUtils.join(valueList, ",");
				} else if ("relation".equals(type)) {
					// The definition's ref JSON decides how related items are named; without a
					// "type" the relation is treated as shape-to-shape.
					JSONObject refObj = JSONObject.parseObject(methodAttrModel.getRef());
					String relationType = refObj.containsKey("type") ? refObj.getString("type") : "shape";
					// Relation values are read from DesignerShapeRelationCache by file, shape and
					// attribute key, not from the stored value.
					List<DesignerShapeRelationModel> list = DesignerShapeRelationCache.getListByAttrId(uuid, shapeId, key);
					if (list != null && list.size() > 0) {
						// Records are deduplicated on the concatenation of file id, shape id,
						// attribute id, related file id and related shape id; the first occurrence
						// is kept and order is preserved.
						Set<String> tempStrs = new HashSet<String>();
						List<DesignerShapeRelationModel> tempList = new ArrayList<DesignerShapeRelationModel>();
						for (int i = 0; i < list.size(); i++) {
							DesignerShapeRelationModel relationModel = list.get(i);
							String str = relationModel.getFileId() + relationModel.getShapeId() + relationModel.getAttrId() + relationModel.getRelationFileId()
									+ relationModel.getRelationShapeId();
							if (!tempStrs.contains(str)) {
								tempList.add(relationModel);
								tempStrs.add(str);
							}
						}
						list = tempList;
						List<String> inputValues = new ArrayList<String>();
						for (int i = 0; i < list.size(); i++) {
							DesignerShapeRelationModel relationModel = list.get(i);
							// For file relations the related shape id, or the related file id when
							// that is empty, is used as a version id; the name of the first model
							// in that version marked in use is taken, and nothing is added when
							// none is in use.
							if ("file".equals(relationType)) {
								String versionId = UtilString.isEmpty(relationModel.getRelationShapeId()) ? relationModel.getRelationFileId()
										: relationModel.getRelationShapeId();
								if (!UtilString.isEmpty(versionId)) {
									List<PALRepositoryModel> list2 = PALRepositoryCache.getByVersionId(wsId, versionId);
									for (PALRepositoryModel model2 : list2) {
										if (model2.isUse()) {
											inputValues.add(model2.getName());
											break;
										}
									}
								}
							} else {
								// Shape relations show the related shape's stored text.
								inputValues.add(relationModel.getRelationShapeText());
							}
						}
						// Names are joined with commas; with no relation records the value stays
						// empty.
						attrValue = StringUtils.join(inputValues, ",");
					}
				} else if ("awsorg".equals(type)) {
					// 组织关系
					List<DesignerShapeRelationModel> list = DesignerShapeRelationCache.getListByAttrId(uuid, shapeId, key);
					// bpm的组织
					List<String> awsOrgResultList = new ArrayList<String>();
					List<String> deptValueList = new ArrayList<String>();
					List<String> positionValueList = new ArrayList<String>();
					List<String> userValueList = new ArrayList<String>();
					List<String> roleValueList = new ArrayList<String>();

					if (list != null && list.size() > 0) {
						for (DesignerShapeRelationModel relationModel : list) {
							// Each record's relation text is JSON carrying the organization
							// entry's type and id, which is looked up through the SDK organization
							// API; entries that resolve to null are skipped.
							JSONObject object = JSONObject.parseObject(relationModel.getRelationShapeText());
							String orgType = object.getString("type");
							String keyId = object.getString("id");
							if ("department".equals(orgType)) {
								DepartmentModel deptModel = SDK.getORGAPI().getDepartmentById(keyId);
								if (deptModel != null) {
									deptValueList.add(deptModel.getName());
								}
							}
							if ("position".equals(orgType)) {
								// Positions are resolved through the same role lookup as roles and
								// differ only in the list they land in.
								RoleModel roleModel = SDK.getORGAPI().getRoleById(keyId);
								if (roleModel != null) {
									positionValueList.add(roleModel.getName());
								}
							}
							if ("user".equals(orgType)) {
								UserModel userModel = SDK.getORGAPI().getUser(keyId);
								if (userModel != null) {
									userValueList.add(userModel.getUserName());
								}
							}
							if ("role".equals(orgType)) {
								RoleModel roleModel = SDK.getORGAPI().getRoleById(keyId);
								if (roleModel != null) {
									roleValueList.add(roleModel.getName());
								}
							}
						}
					}

					// The output groups names by kind regardless of record order: departments,
					// then positions, roles and users. For records [user u1, department d1] the
					// value is "<d1 name>,<u1 user name>".
					awsOrgResultList.addAll(deptValueList);// 先部门
					awsOrgResultList.addAll(positionValueList);// 后岗位
					awsOrgResultList.addAll(roleValueList);// 后角色
					awsOrgResultList.addAll(userValueList);// 最后人员
					attrValue = StringUtils.join(awsOrgResultList, ",");
				} else {
					// Any other type falls back to the raw stored value.
					attrValue = jsonObj.containsKey("value") ? jsonObj.getString("value") : "";
				}
			}
			obj.put("value", attrValue);
			result.add(obj);
		}
		return result;
	}

	/**
	 * 根据json文件内容获取图形对象内容
	 * 
	 * @param messageJson
	 *            json文件
	 * @param uuid
	 *            文件id
	 * @param plName
	 *            流程域名
	 * @return 文件中描述的图表元素内容
	 */
	public static List<Map<String, Object>> getShapeJson(String messageJson, String uuid, String plName) {
		// Builds shape maps like getShapeList(String, String, String), but keeps the raw attribute
		// blocks, stores the file id under "pid" and makes no repository lookup.
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		JSONObject definition = JSONObject.parseObject(messageJson);
		JSONObject elements = definition.getJSONObject("elements");
		for (Entry<String, Object> entry : elements.entrySet()) {
			String key = entry.getKey();
			JSONObject shape = elements.getJSONObject(key);
			String name = shape.getString("name");
			if (!"linker".equals(name)) {
				if (shape.get("dataAttributes") != null) {
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("id", shape.getString("id"));
					map.put("title", shape.getString("title"));
					map.put("text", shape.getString("text"));
					map.put("category", shape.getString("category").replace("_", "."));
					map.put("type", name);
					map.put("pid", uuid);
					map.put("name", shape.getString("text"));
					map.put("plName", plName);
					JSONArray dataAttributes = shape.getJSONArray("dataAttributes");
					// Each block overwrites "shapeGroupId" and "attributes", so the last block
					// decides them; a last block without attributesJsonArray leaves an empty
					// object even if an earlier block had one.
					for (int i = 0; i < dataAttributes.size(); i++) {
						JSONObject attr = dataAttributes.getJSONObject(i);
						if (attr.containsKey("shapeGroupId")) {
							map.put("shapeGroupId", attr.getString("shapeGroupId"));
						} else {
							map.put("shapeGroupId", "");
						}
						if (attr.containsKey("attributesJsonArray")) {
							// "attributes" holds the whole block, not only its
							// attributesJsonArray.
							map.put("attributes", attr);
						} else {
							map.put("attributes", new JSONObject());
						}
						if (attr.containsKey("privateAttributeContent")) {
							String privateAttributeContent = attr.get("privateAttributeContent").toString();
							// "number" is read only when privateAttributeContent is a JSON object
							// with a "number" key; its text form must start with "{" before it is
							// read as an object.
							if (privateAttributeContent.startsWith("{") && attr.getJSONObject("privateAttributeContent").containsKey("number")) {
								map.put("number", attr.getJSONObject("privateAttributeContent").get("number"));
							}
						}
					}
					list.add(map);
				}
			}
		}
		return list;

	}

	/**
	 * <B>方法名称：</B>getLinker<BR>
	 * <B>概要说明：</B>获取流程或者组织文件中所有linker的from和to ID<BR>
	 * 
	 * @param messageJson
	 * @return JSONArray
	 */
	public static JSONArray getLinker(String messageJson) {
		// Returns one {from, to} pair per linker, holding the ids of its two ends; every linker
		// must have both end objects.
		JSONArray array = new JSONArray();
		JSONObject definition = JSONObject.parseObject(messageJson);
		JSONObject elements = definition.getJSONObject("elements");
		for (Entry<String, Object> entry : elements.entrySet()) {
			String key = entry.getKey();
			JSONObject shape = elements.getJSONObject(key);
			String name = shape.getString("name");
			if ("linker".equals(name)) {
				JSONObject object = new JSONObject();
				JSONObject fromObject = shape.getJSONObject("from");
				JSONObject toObject = shape.getJSONObject("to");
				object.put("from", fromObject.getString("id"));
				object.put("to", toObject.getString("id"));
				array.add(object);
			}
		}
		return array;
	}

	/**
	 * <B>方法名称：</B>getShapeJson2<BR>
	 * <B>概要说明：</B>解析json串，获取流程或者组织文件中所有的节点<BR>
	 * 
	 * @param messageJson
	 * @return List<Map<String, Object>>
	 */
	@Deprecated
	public static List<Map<String, Object>> getShapeJson2(String messageJson, String uuid, String plName) {
		// Builds the same maps as getShapeJson(String, String, String), step for step.
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		JSONObject definition = JSONObject.parseObject(messageJson);
		JSONObject elements = definition.getJSONObject("elements");
		for (Entry<String, Object> entry : elements.entrySet()) {
			String key = entry.getKey();
			JSONObject shape = elements.getJSONObject(key);
			String name = shape.getString("name");
			if (!"linker".equals(name)) {
				if (shape.get("dataAttributes") != null) {
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("id", shape.getString("id"));
					map.put("title", shape.getString("title"));
					map.put("text", shape.getString("text"));
					map.put("category", shape.getString("category").replace("_", "."));
					map.put("type", name);
					map.put("pid", uuid);
					map.put("name", shape.getString("text"));
					map.put("plName", plName);
					JSONArray dataAttributes = shape.getJSONArray("dataAttributes");
					for (int i = 0; i < dataAttributes.size(); i++) {
						JSONObject attr = dataAttributes.getJSONObject(i);
						if (attr.containsKey("shapeGroupId")) {
							map.put("shapeGroupId", attr.getString("shapeGroupId"));
						} else {
							map.put("shapeGroupId", "");
						}
						if (attr.containsKey("attributesJsonArray")) {
							map.put("attributes", attr);
						} else {
							map.put("attributes", new JSONObject());
						}
						if (attr.containsKey("privateAttributeContent")) {
							String privateAttributeContent = attr.get("privateAttributeContent").toString();
							if (privateAttributeContent.startsWith("{") && attr.getJSONObject("privateAttributeContent").containsKey("number")) {
								map.put("number", attr.getJSONObject("privateAttributeContent").get("number"));
							}
						}
					}
					list.add(map);
				}
			}
		}
		return list;

	}

	/**
	 * <B>方法名称：</B>getShapeJson3<BR>
	 * <B>概要说明：</B>解析json串，获取流程或者组织文件中所有元素的渲染数据<BR>
	 * 
	 * @param messageJson
	 * @return List<Map<String, Object>>
	 */
	public static List<Map<String, Object>> getShapeJson3(String messageJson, String uuid, String plName) {
		// Returns only geometry for each attributed non-linker shape: position, size and z-index
		// as strings, with no id or name.
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		JSONObject definition = JSONObject.parseObject(messageJson);
		JSONObject elements = definition.getJSONObject("elements");
		for (Entry<String, Object> entry : elements.entrySet()) {
			String key = entry.getKey();
			JSONObject shape = elements.getJSONObject(key);
			String name = shape.getString("name");
			if (!"linker".equals(name)) {
				if (shape.get("dataAttributes") != null) {
					Map<String, Object> map = new HashMap<String, Object>();
					// props is read as text and parsed again, so it may be stored either as a
					// nested object or as a JSON string.
					JSONObject props = JSONObject.parseObject(shape.getString("props"));
					map.put("x", props.getString("x"));
					map.put("y", props.getString("y"));
					map.put("w", props.getString("w"));
					map.put("h", props.getString("h"));
					map.put("zindex", props.getString("zindex"));
					list.add(map);
				}
			}
		}
		return list;

	}

	/**
	 * Copies one attribute block from jsonDataArr onto every shape whose block has
	 * attributesContent and the given shapeGroupId, and sets those shapes' title and text.
	 * shapeGroupId must not be null. Returns the whole changed definition as text.
	 */
	public static String fileJsonToObject(String messageJson, String shapeGroupId, String title, String text, JSONArray jsonDataArr,
			Map<String, Set<JSONObject>> map, boolean flag, String uuid) {
		JSONObject definition = JSONObject.parseObject(messageJson);
		JSONObject elements = definition.getJSONObject("elements");
		Iterator<String> ite = elements.keySet().iterator();
		Map<String, String> map1 = new HashMap<String, String>();
		// The source block is the jsonDataArr entry with attributesContent; if several have it the
		// last wins. Such an entry must hold linksArray and attributesJsonArray, which are stored
		// as JSON text.
		for (int i = 0; i < jsonDataArr.size(); i++) {
			JSONObject jObj = jsonDataArr.getJSONObject(i);
			if (jObj.containsKey("attributesContent")) {
				map1.put("attributesContent", jObj.getString("attributesContent"));
				map1.put("linksArray", jObj.getJSONArray("linksArray").toString());
				map1.put("attributesJsonArray", jObj.getJSONArray("attributesJsonArray").toString());
				map1.put("privateAttribute", jObj.getString("privateAttribute"));
				map1.put("privateAttributeContent", jObj.getString("privateAttributeContent"));
				map1.put("shapeDesc", jObj.getString("shapeDesc"));
				if (jObj.containsKey("upFilesArray")) {
					map1.put("upFilesArray", jObj.getJSONArray("upFilesArray").toString());
				}
				if (jObj.containsKey("relevanceShapes")) {
					map1.put("relevanceShapes", jObj.getJSONArray("relevanceShapes").toString());
				}
			}
		}
		while (ite.hasNext()) {
			String key = ite.next();
			JSONObject shape = elements.getJSONObject(key);
			String name = shape.getString("name");
			if (!"linker".equals(name)) {
				if (shape.get("dataAttributes") != null) {
					JSONArray dataAttributes = shape.getJSONArray("dataAttributes");
					for (int i = 0; i < dataAttributes.size(); i++) {
						JSONObject attr = dataAttributes.getJSONObject(i);
						if (attr.containsKey("attributesContent") && attr.containsKey("shapeGroupId") && shapeGroupId.equals(attr.get("shapeGroupId"))) {
							// Copied array fields are written as JSON text strings, since map1
							// holds their serialized form.
							attr.put("attributesContent", map1.get("attributesContent"));
							attr.put("linksArray", map1.get("linksArray"));
							attr.put("attributesJsonArray", map1.get("attributesJsonArray"));
							attr.put("privateAttribute", map1.get("privateAttribute"));
							attr.put("privateAttributeContent", map1.get("privateAttributeContent"));
							attr.put("shapeDesc", map1.get("shapeDesc"));

							// upFilesArray is replaced only when the target already has it; if
							// jsonDataArr supplied none, the target's value becomes null.
							if (attr.containsKey("upFilesArray")) {
								attr.put("upFilesArray", map1.get("upFilesArray"));
							}
							if (attr.containsKey("relevanceShapes") && map1.containsKey("relevanceShapes")) {
								// relevanceShapes is copied only when the target shape already has
								// it. If jsonDataArr had none, the target keeps its own value.
								attr.put("relevanceShapes", map1.get("relevanceShapes"));
							}
							shape.put("title", title);
							shape.put("text", text);
							// When flag is false, the changed shape replaces every entry with the
							// same id in the set stored under uuid; nothing happens when no set
							// exists for uuid.
							if (!flag) {
								Set<JSONObject> set = map.get(uuid);
								if (set != null) {
									// Matches are collected first and removed afterwards, because
									// removing from the set while iterating it would throw.
									List<JSONObject> list1 = new ArrayList<JSONObject>();
									for (JSONObject jsonObject : set) {
										if (jsonObject.get("id").equals(shape.get("id"))) {
											list1.add(jsonObject);
										}
									}
									for (JSONObject jsonObject : list1) {
										set.remove(jsonObject);
									}
									set.add(shape);
									map.put(uuid, set);
								}
							}
							// Only the first matching block of a shape is updated; later shapes
							// are still checked.
							break;
						}
					}
				}
			}
		}
		return definition.toString();
	}

	/**
	 * <B>方法名称：</B>shapeJsonToObject<BR>
	 * <B>概要说明：</B>处理节点关联文件<BR>
	 * 
	 * @param messageJson
	 * @param shapeMap
	 * @param uuId
	 * @return String
	 */
	public static String shapeJsonToObject(String messageJson, Map<String, Set<JSONObject>> shapeMap, String uuId) {
		// Puts a new set under uuId in shapeMap holding every shape that has a block with
		// attributesContent and a non-empty shapeGroupId, replacing any earlier set; when no shape
		// qualifies, shapeMap is left untouched. The definition itself is not changed, only
		// serialized again.
		List<JSONObject> elementList = new ArrayList<JSONObject>();
		JSONObject definition = JSONObject.parseObject(messageJson);
		JSONObject elements = definition.getJSONObject("elements");
		Iterator<String> ite = elements.keySet().iterator();
		Set<JSONObject> set = new HashSet<JSONObject>();
		while (ite.hasNext()) {
			String key = ite.next();
			JSONObject shape = elements.getJSONObject(key);
			String name = shape.getString("name");
			elementList.add(shape);
			// Every element must have a name here, since equals is called on it.
			if (!name.equals("linker")) {
				if (shape.get("dataAttributes") != null) {
					JSONArray dataAttributes = shape.getJSONArray("dataAttributes");
					for (int i = 0; i < dataAttributes.size(); i++) {
						JSONObject attr = dataAttributes.getJSONObject(i);
						if (attr.containsKey("attributesContent") && attr.containsKey("shapeGroupId") && !"".equals(attr.get("shapeGroupId"))) {
							set.add(shape);
							shapeMap.put(uuId, set);
						}
					}
				}
			}
		}
		return definition.toString();
	}

	/**
	 * Treats the top-level keys of the JSON as the elements, with no "elements" wrapper, and gives
	 * every non-linker a new id of "obj_" plus a UUID without hyphens. Each object keeps its old
	 * key, e.g. key "a" keeps "a" while its id changes.
	 */
	public static String changeShapePosition(String messageJson) {
		JSONObject messageJsonObject = JSONObject.parseObject(messageJson);
		List<JSONObject> elementList = new ArrayList<JSONObject>();
		Iterator<String> ite = messageJsonObject.keySet().iterator();
		while (ite.hasNext()) {
			String key = ite.next();
			JSONObject shape = messageJsonObject.getJSONObject(key);
			String name = shape.getString("name");
			elementList.add(shape);
			if (!name.equals("linker")) {
				shape.put("id", "obj_" + UUIDGener.getUUID().replace("-", ""));
				if (shape.get("dataAttributes") != null) {
					JSONArray dataAttributes = shape.getJSONArray("dataAttributes");
					for (int i = 0; i < dataAttributes.size(); i++) {
						dataAttributes.getJSONObject(i);
					}
				}
			}
		}
		return messageJsonObject.toString();
	}

	/**
	 * Copies text and title from the messages array onto the entries of messageJson with the same
	 * id, and returns every entry as a JSON string in its original order. Entries with no match
	 * are unchanged; when messages repeats an id, its last entry wins.
	 */
	public static List<String> getShapeList(String messageJson, String messages) {
		List<String> elementList = new ArrayList<String>();

		JSONArray jsonArr = JSONArray.parseArray(messageJson);
		JSONArray jsonArr1 = JSONArray.parseArray(messages);
		Map<String, Map<String, String>> map = new HashMap<String, Map<String, String>>();

		for (int i = 0; i < jsonArr1.size(); i++) {
			JSONObject json = jsonArr1.getJSONObject(i);
			Map<String, String> m = new HashMap<String, String>();
			m.put("text", json.getString("text"));
			m.put("title", json.getString("title"));
			map.put(json.getString("id"), m);
		}

		for (int i = 0; i < jsonArr.size(); i++) {
			JSONObject json = jsonArr.getJSONObject(i);
			String id = json.getString("id");
			Map<String, String> m = map.get(id);
			if (m != null) {
				String text = m.get("text");
				String title = m.get("title");
				json.put("text", text);
				json.put("title", title);
			}
			elementList.add(json.toString());
		}
		return elementList;
	}

	/**
	 * Returns each entry of the JSON array as its own JSON string; every entry must be an object.
	 */
	public static List<String> getShapeList(String messageJson) {
		List<String> elementList = new ArrayList<String>();
		JSONArray jsonArr = JSONArray.parseArray(messageJson);

		for (int i = 0; i < jsonArr.size(); i++) {
			JSONObject json = jsonArr.getJSONObject(i);
			elementList.add(json.toString());
		}
		return elementList;
	}

	/**
	 * Reads a single shape and returns its copy flag and group id from the blocks that carry
	 * shapeGroupId. If either is blank the pair becomes "N" and ""; the last such block wins.
	 * Linkers and shapes without such blocks give an empty map.
	 */
	public static Map<String, String> getIsCopy(String messageJson) {
		JSONObject shape = JSONObject.parseObject(messageJson);
		String name = shape.getString("name");
		Map<String, String> map = new HashMap<String, String>();
		if (!name.equals("linker")) {
			shape.put("id", "_" + UUIDGener.getUUID().replace("-", ""));
			if (shape.get("dataAttributes") != null) {
				JSONArray dataAttributes = shape.getJSONArray("dataAttributes");
				for (int i = 0; i < dataAttributes.size(); i++) {
					JSONObject attr = dataAttributes.getJSONObject(i);
					if (attr.containsKey("shapeGroupId")) {
						String isCopy = attr.getString("isCopy");
						String shapeGroupId = attr.getString("shapeGroupId");
						if (null == isCopy || "".equals(isCopy) || null == shapeGroupId || "".equals(shapeGroupId)) {
							map.put("isCopy", "N");
							map.put("shapeGroupId", "");
						} else {
							map.put("isCopy", isCopy);
							map.put("shapeGroupId", shapeGroupId);
						}
					}
				}
			}
		}
		return map;
	}

	/**
	 * Returns the first non-empty shapeGroupId among the shape's blocks, or "" for linkers, shapes
	 * without data and shapes with no group id.
	 */
	public static String getShapeGroupId(String messageJson) {
		JSONObject shape = JSONObject.parseObject(messageJson);
		List<JSONObject> elementList = new ArrayList<JSONObject>();
		String name = shape.getString("name");
		elementList.add(shape);
		if (!name.equals("linker")) {
			shape.put("id", "_" + UUIDGener.getUUID().replace("-", ""));
			if (shape.get("dataAttributes") != null) {
				JSONArray dataAttributes = shape.getJSONArray("dataAttributes");
				for (int i = 0; i < dataAttributes.size(); i++) {
					JSONObject attr = dataAttributes.getJSONObject(i);
					if (attr.containsKey("shapeGroupId")) {
						String shapeGroupId = attr.getString("shapeGroupId");
						if (null != shapeGroupId && !"".equals(shapeGroupId)) {
							return shapeGroupId;
						}
					}
				}
			}
		}

		return "";
	}

	/**
	 * Applies the same id-based text and title merge as getShapeList(String, String), but returns
	 * the whole array as one JSON string.
	 */
	public static String getShape(String messageJson, String messages) {
		JSONArray jsonArr = JSONArray.parseArray(messageJson);
		JSONArray jsonArr1 = JSONArray.parseArray(messages);
		Map<String, Map<String, String>> map = new HashMap<String, Map<String, String>>();

		for (int i = 0; i < jsonArr1.size(); i++) {
			JSONObject json = jsonArr1.getJSONObject(i);
			Map<String, String> m = new HashMap<String, String>();
			m.put("text", json.getString("text"));
			m.put("title", json.getString("title"));
			map.put(json.getString("id"), m);
		}

		for (int i = 0; i < jsonArr.size(); i++) {
			JSONObject json = jsonArr.getJSONObject(i);
			String id = json.getString("id");
			Map<String, String> m = map.get(id);
			if (m != null) {
				String text = m.get("text");
				String title = m.get("title");
				json.put("text", text);
				json.put("title", title);
			}
		}
		return jsonArr.toString();
	}

	/**
	 * <B>方法名称：</B>fileJsonToObject<BR>
	 * <B>概要说明：</B>重新生成唯一id
	 * 
	 * @param messageJson
	 * @param list
	 * @param mapNewUUIDS
	 * @return String
	 */
	public static String fileJsonToObject(String messageJson, List<JSONObject> list, Map<String, String> mapNewUUIDS) {
		// Gives every attributed non-linker shape a new object id and re-keys elements under it;
		// blocks with a non-empty group id and a non-empty copy flag get isCopy "N". mapNewUUIDS,
		// when given, receives old id to new id. Linker ends keep their ids here.
		JSONObject definition = JSONObject.parseObject(messageJson);
		JSONObject elements = definition.getJSONObject("elements");
		Iterator<String> ite = elements.keySet().iterator();
		Set<String> set = new HashSet<String>();
		while (ite.hasNext()) {
			String key = ite.next();
			JSONObject shape = elements.getJSONObject(key);
			String name = shape.getString("name");
			if (!"linker".equals(name)) {
				if (shape.get("dataAttributes") != null) {
					String oldIdT = shape.getString("id");
					JSONArray dataAttributes = shape.getJSONArray("dataAttributes");
					for (int i = 0; i < dataAttributes.size(); i++) {
						JSONObject attr = dataAttributes.getJSONObject(i);
						if (attr.containsKey("shapeGroupId")) {
							if (attr.get("shapeGroupId") != null) {
								if (!"".equals(attr.get("shapeGroupId")) && attr.get("isCopy") != null && !"".equals(attr.get("isCopy"))) {
									attr.put("isCopy", "N");
								}
							}
						}
					}
					String id = UUIDGener.getObjectId();
					if (mapNewUUIDS != null) {
						mapNewUUIDS.put(oldIdT, id);
					}
					shape.put("id", id);
					// list is appended to and read back below: every object it holds, including
					// any present before the call, is put into elements under its id, so callers
					// pass an empty list.
					list.add(shape);
					set.add(key);

				}
			}
		}

		// Old keys are removed and new ones added only after the loop, because changing elements
		// while iterating its key set would break the iterator.
		if (list.size() > 0) {
			for (String key : set) {
				elements.remove(key);
			}
			for (JSONObject jsonObject : list) {
				elements.put(jsonObject.getString("id"), jsonObject);
			}
		}

		return definition.toString();
	}

	/**
	 * <B>方法名称：</B>updateRelevanceShapes<BR>
	 * <B>概要说明：</B>更新图形<BR>
	 * 
	 * @param utilFile
	 * @param map
	 * @param shapeGroupMap
	 * @return void
	 */
	public static void updateRelevanceShapes(UtilFile utilFile, Map<String, String> map, Map<String, Set<JSONObject>> shapeGroupMap, String uuid) {
		// Gives every non-linker shape a new id, records copied shapes by group id in
		// shapeGroupMap, points their related shapes at new file ids through map, and writes the
		// result back to the same file. A file that reads as null is left alone.
		String messageJson = utilFile.readStrUTF8();
		if (messageJson == null) {
			return;
		}
		JSONObject definition = JSONObject.parseObject(messageJson);
		JSONObject elements = definition.getJSONObject("elements");
		JSONObject elements1 = new JSONObject();
		Map<String, String> idMap = new HashMap<String, String>();
		Iterator<String> ite = elements.keySet().iterator();
		while (ite.hasNext()) {
			String key = ite.next();
			JSONObject shape = elements.getJSONObject(key);
			String name = shape.getString("name");
			// Every non-linker shape gets a fresh id, and elements is rebuilt under the new keys.
			// Linkers keep their own id. Linkers' from/to ids are remapped to the new shape ids
			// afterwards.
			String newShapeId = "_" + UUIDGener.getUUID().replace("-", "");
			if (!"linker".equals(name)) {
				if (shape.get("dataAttributes") != null) {
					JSONArray dataAttributes = shape.getJSONArray("dataAttributes");
					for (int i = 0; i < dataAttributes.size(); i++) {
						JSONObject attr = dataAttributes.getJSONObject(i);
						if (attr.containsKey("relevanceShapes")) {
							if (attr.getString("shapeGroupId") != null) {
								if (!"".equals(attr.getString("shapeGroupId")) && attr.getString("isCopy") != null && !"".equals(attr.getString("isCopy"))) {
									// Only the first related shape's pid is looked up; if map
									// knows it, every entry gets the new id. E.g. pids ["A","A"]
									// with A mapped to B become ["B","B"]; an unmapped pid leaves
									// all entries as they were.
									JSONArray relevanceShapesArr = attr.getJSONArray("relevanceShapes");
									if (relevanceShapesArr.size() > 0) {
										String fileId = "";
										String newFileId = "";
										for (int j = 0; j < relevanceShapesArr.size(); j++) {
											JSONObject relevanceShapesObj = relevanceShapesArr.getJSONObject(j);
											fileId = relevanceShapesObj.getString("pid");
											newFileId = map.get(fileId);
											break;
										}
										if (newFileId != null) {
											for (int j1 = 0; j1 < relevanceShapesArr.size(); j1++) {
												JSONObject relevanceShapesObj = relevanceShapesArr.getJSONObject(j1);
												relevanceShapesObj.put("pid", newFileId);
											}
										}
									}
									String shapeGroupId = attr.getString("shapeGroupId");
									// The set holds this same shape object, which carries the new
									// id once it is assigned below.
									Set<JSONObject> set = shapeGroupMap.get(shapeGroupId);
									if (set == null) {
										set = new HashSet<JSONObject>();
										set.add(shape);
										shapeGroupMap.put(shapeGroupId, set);
									} else {
										set.add(shape);
										shapeGroupMap.put(shapeGroupId, set);
									}
									// Only the first qualifying block of a shape is processed.
									break;
								}
							}
						}
					}
				}
			} else {
				newShapeId = shape.getString("id");
			}
			// Records old id to new id; for linkers the id maps to itself.
			idMap.put(shape.getString("id"), newShapeId);
			shape.put("id", newShapeId);
			elements1.put(newShapeId, shape);
		}
		// Linker ends are remapped in a second pass, after every shape has its new id, so linkers
		// that point at shapes met later in the loop are covered too.
		for (String newKey : elements1.keySet()) {
			JSONObject element = elements1.getJSONObject(newKey);
			if ("linker".equals(element.getString("name"))) {
				remapLinkerEnd(element.getJSONObject("from"), idMap);
				remapLinkerEnd(element.getJSONObject("to"), idMap);
			}
		}
		definition.put("elements", elements1);
		try {
			// Write errors from the encoding are only printed; the method still returns normally.
			utilFile.write(definition.toString().getBytes("utf-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Leaves the end unchanged when it is null, has no id, or its id is not among the renamed
	 * elements.
	 */
	private static void remapLinkerEnd(JSONObject end, Map<String, String> idMap) {
		if (end != null && end.getString("id") != null && idMap.containsKey(end.getString("id"))) {
			end.put("id", idMap.get(end.getString("id")));
		}
	}

	/**
	 * Collects the copied shapes that belong to oldGroupId, with their id, the shape and
	 * newFileUUID, then replaces oldGroupId with newShapeGroupId in the file text and writes it
	 * back. The file must be readable, as its text is parsed without a null check.
	 */
	public static List<Map<String, Object>> updateShapeGropuId(UtilFile utilFile, String oldGroupId, String newShapeGroupId, String newFileUUID) {
		String messageJson = utilFile.readStrUTF8();
		JSONObject definition = JSONObject.parseObject(messageJson);
		JSONObject elements = definition.getJSONObject("elements");
		Iterator<String> ite = elements.keySet().iterator();
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		while (ite.hasNext()) {
			String key = ite.next();
			JSONObject shape = elements.getJSONObject(key);
			String name = shape.getString("name");
			if (!"linker".equals(name)) {
				if (shape.get("dataAttributes") != null) {
					JSONArray dataAttributes = shape.getJSONArray("dataAttributes");
					for (int i = 0; i < dataAttributes.size(); i++) {
						JSONObject attr = dataAttributes.getJSONObject(i);
						if (attr.containsKey("relevanceShapes")) {
							if (attr.getString("shapeGroupId") != null) {
								if (oldGroupId.equals(attr.getString("shapeGroupId")) && attr.getString("isCopy") != null && !"".equals(attr.getString("isCopy"))) {
									Map<String, Object> map = new HashMap<String, Object>();
									map.put("id", shape.getString("id"));
									map.put("shape", shape);
									map.put("fileUUID", newFileUUID);
									list.add(map);
									break;
								}
							}
						}
					}
				}
			}
		}
		// The replacement runs on the raw text with oldGroupId as a regular expression and
		// newShapeGroupId as a replacement string, so every occurrence anywhere in the file
		// changes; the collected shapes keep the old group id.
		messageJson = messageJson.replaceAll(oldGroupId, newShapeGroupId);
		try {
			utilFile.write(messageJson.getBytes("utf-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return list;
	}

	/**
	 * Serializes each set in map as a JSON array under its key and writes the whole object to the
	 * shape map file on a new thread, so the method returns before the write happens.
	 */
	public static void writeShapMapToFile(Map<String, Set<JSONObject>> map) {
		synchronized (ShapeUtil.class) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					// The thread reads map when it runs, so changes the caller makes after this
					// method returns may appear in the file.
					Set<String> set = map.keySet();
					JSONObject json = new JSONObject();
					for (String key : set) {
						json.put(key, JSONArray.parseArray(JSON.toJSONString(map.get(key))));
					}
					UtilFile util = new UtilFile(CoeDesignerConstant.SHAPE_MAP_FILE);
					util.readStrUTF8();
					try {
						util.write(json.toString().getBytes("utf-8"));
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}
			}).start();

		}
	}

	/**
	 * <B>方法名称：</B>setNodeExtensionAttr<BR>
	 * <B>概要说明：</B>设置节点扩展属性<BR>
	 * 
	 * @param ele
	 * @return String
	 */
	public static String setNodeExtensionAttr(String ele) {
		// Sets text block size or position expressions for each non-linker by its name and returns
		// the changed definition. Every non-linker must have a textBlock.
		JSONObject definition = JSONObject.parseObject(ele);
		JSONObject elements = definition.getJSONObject("elements");
		Iterator<String> ite = elements.keySet().iterator();
		while (ite.hasNext()) {
			String key = ite.next();
			JSONObject shape = elements.getJSONObject(key);
			String name = shape.getString("name");
			if (!"linker".equals(name)) {
				JSONObject textBlock = shape.getJSONObject("textBlock");
				// Checks run in order and the first match wins: "vertical" and "horizontal"
				// (case-sensitive), then event, gateway, intermediate and boundary names
				// (case-insensitive), then exact names. E.g. "verticalPool" only gets w "w-20",
				// and "exclusiveGateway" gets x and y.
				if (name.indexOf("vertical") > -1) {
					textBlock.put("w", "w-20");
				} else if (name.indexOf("horizontal") > -1) {
					textBlock.put("h", "h-20");
				} else if (name.toLowerCase().indexOf("startevent") > -1 || name.toLowerCase().indexOf("endevent") > -1
						|| name.toLowerCase().indexOf("gateway") > -1 || name.toLowerCase().indexOf("intermediate") > -1
						|| name.toLowerCase().indexOf("boundary") > -1) {
					textBlock.put("x", "w/2-60");
					textBlock.put("y", "h");
				} else if (name.equals("product") || name.equals("service")) {
					textBlock.put("w", "w");
					textBlock.put("h", "h*0.75-Math.min(h/2,w/6)");
				} else if (name.equals("target") || name.equals("consumer")) {
					textBlock.put("w", "w+40");
					textBlock.put("h", "h");
				} else {
					// Any other name gets the default width and height.
					textBlock.put("w", "w-20");
					textBlock.put("h", "h");
				}
			}
		}
		return definition.toString();
	}

	/**
	 * Removes tabs, carriage returns and line feeds but keeps spaces, e.g. "a\tb\n c" becomes "ab
	 * c"; null gives "".
	 */
	public static String replaceBlank(String schema) {
		String dest = "";
		if (schema != null) {
			Pattern p = Pattern.compile("\t|\r|\n");
			Matcher m = p.matcher(schema);
			dest = m.replaceAll("");
		}
		return dest;
	}

	/**
	 * Returns a summary per attributed non-linker shape, with the element key as id, the category
	 * unchanged and the blocks flattened by getCustom.
	 */
	public static List<JSONObject> getShapeJsonToJsonObject(String messageJson) {
		List<JSONObject> list = new ArrayList<JSONObject>();
		JSONObject definition = JSONObject.parseObject(messageJson);
		JSONObject elements = definition.getJSONObject("elements");
		Iterator<String> ite = elements.keySet().iterator();
		while (ite.hasNext()) {
			String key = ite.next();
			JSONObject shape = elements.getJSONObject(key);
			String name = shape.getString("name");
			if (!"linker".equals(name)) {
				if (shape.get("dataAttributes") != null) {
					JSONObject jsonObj = new JSONObject();
					jsonObj.put("id", key);
					jsonObj.put("name", shape.getString("name"));
					jsonObj.put("title", shape.getString("title"));
					jsonObj.put("text", shape.getString("text"));
					jsonObj.put("category", shape.getString("category"));
					jsonObj.put("dataAttributes", getCustom(shape.getJSONArray("dataAttributes")));
					list.add(jsonObj);
				}
			}
		}
		return list;
	}

	/**
	 * <B>方法名称：</B>getShapeJsonAllToJsonObject<BR>
	 * <B>概要说明：</B>所有图形 包括组件 linker<BR>
	 * 
	 * @param messageJson
	 * @return List<JSONObject>
	 */
	public static List<JSONObject> getShapeJsonAllToJsonObject(String messageJson) {
		// Like getShapeJsonToJsonObject, but linkers are kept when they carry dataAttributes.
		List<JSONObject> list = new ArrayList<JSONObject>();
		JSONObject definition = JSONObject.parseObject(messageJson);
		JSONObject elements = definition.getJSONObject("elements");
		Iterator<String> ite = elements.keySet().iterator();
		while (ite.hasNext()) {
			String key = ite.next();
			JSONObject shape = elements.getJSONObject(key);
			shape.getString("name");
			if (shape.get("dataAttributes") != null) {
				JSONObject jsonObj = new JSONObject();
				jsonObj.put("id", key);
				jsonObj.put("name", shape.getString("name"));
				jsonObj.put("title", shape.getString("title"));
				jsonObj.put("text", shape.getString("text"));
				jsonObj.put("category", shape.getString("category"));
				jsonObj.put("dataAttributes", getCustom(shape.getJSONArray("dataAttributes")));
				list.add(jsonObj);
			}
		}
		return list;
	}

	/**
	 * <B>方法名称：</B>getShapeJsonToJsonArray<BR>
	 * <B>概要说明：</B>解析json串，获取流程或者组织文件中所有的节点id，name，title，text<BR>
	 * 
	 * @param messageJson
	 * @return JSONArray
	 */
	public static JSONArray getShapeJsonToJsonArray(String messageJson) {
		// Lists every element, linkers and shapes without data included, with its key as id and
		// its name, title and text.
		JSONArray array = new JSONArray();
		JSONObject definition = JSONObject.parseObject(messageJson);
		JSONObject elements = definition.getJSONObject("elements");
		Iterator<String> ite = elements.keySet().iterator();
		while (ite.hasNext()) {
			String key = ite.next();
			JSONObject shape = elements.getJSONObject(key);
			JSONObject obj = new JSONObject();
			obj.put("id", key);
			obj.put("name", shape.getString("name"));
			obj.put("title", shape.getString("title"));
			obj.put("text", shape.getString("text"));
			array.add(obj);
		}
		return array;
	}

	/**
	 * <B>方法名称：</B>getShapeJsonFromFile<BR>
	 * <B>概要说明：</B>获取文件中的所有图形json串<BR>
	 * 
	 * @param filePath
	 * @return JSONArray
	 */
	@Deprecated
	public JSONArray getShapeJsonFromFile(String filePath) {
		// Returns null when the path is null or the file is empty; otherwise the content must be a
		// JSON array.
		if (filePath == null) {
			return null;
		}
		UtilFile jsonFile = new UtilFile(filePath);
		String json = jsonFile.readStrUTF8();
		if (json == null || "".equals(json)) {
			return null;
		}
		String definition = jsonFile.readStrUTF8();
		return JSONArray.parseArray(definition);
	}

	/**
	 * @param shape
	 * @return JSONObject
	 */
	public static JSONObject getJson(JSONObject shape) {
		// Returns null for linkers and shapes without data; unlike the other summaries,
		// dataAttributes is kept as the original array, not flattened.
		String name = shape.getString("name");
		if (!"linker".equals(name)) {
			if (shape.get("dataAttributes") != null) {
				JSONObject jsonObj = new JSONObject();
				jsonObj.put("id", shape.getString("id"));
				jsonObj.put("name", shape.getString("name"));
				jsonObj.put("title", shape.getString("title"));
				jsonObj.put("text", shape.getString("text"));
				jsonObj.put("category", shape.getString("category"));
				jsonObj.put("dataAttributes", shape.getJSONArray("dataAttributes"));
				return jsonObj;
			}
		}
		return null;
	}

	/**
	 * Merges all blocks into one object; only the listed keys are copied and a later block
	 * overrides an earlier one. E.g. [{shapeGroupId:"g1"}, {shapeGroupId:"g2", isCopy:"Y"}] gives
	 * {shapeGroupId:"g2", isCopy:"Y"}. Every entry must be a JSON object.
	 */
	public static JSONObject getCustom(JSONArray ja) {
		JSONObject json = new JSONObject();
		for (Object object : ja) {
			JSONObject attr = (JSONObject) object;
			if (attr.containsKey("linksArray")) {
				json.put("linksArray", attr.get("linksArray"));
			}
			if (attr.containsKey("attributesContent")) {
				json.put("attributesContent", attr.get("attributesContent"));
			}
			if (attr.containsKey("attributesJsonArray")) {
				json.put("attributesJsonArray", attr.get("attributesJsonArray"));
			}
			if (attr.containsKey("privateAttribute")) {
				json.put("privateAttribute", attr.get("privateAttribute"));
			}
			if (attr.containsKey("privateShapesName")) {
				json.put("privateShapesName", attr.get("privateShapesName"));
			}
			if (attr.containsKey("privateAttributeContent")) {
				json.put("privateAttributeContent", attr.get("privateAttributeContent"));
			}
			if (attr.containsKey("shapeGroupId")) {
				json.put("shapeGroupId", attr.get("shapeGroupId"));
			}
			if (attr.containsKey("isCopy")) {
				json.put("isCopy", attr.get("isCopy"));
			}
			if (attr.containsKey("shapeDesc")) {
				json.put("shapeDesc", attr.get("shapeDesc"));
			}
			if (attr.containsKey("upFilesArray")) {
				json.put("upFilesArray", attr.get("upFilesArray"));
			}
			if (attr.containsKey("relevanceShapes")) {
				json.put("relevanceShapes", attr.get("relevanceShapes"));
			}
		}
		return json;
	}

	/**
	 * Appends a summary for each attributed non-linker shape in msgArray without checking ids, so
	 * a shape added twice appears twice.
	 */
	public static JSONArray getCreateJsonArray(JSONArray existJsonArray, JSONArray msgArray) {
		if (existJsonArray == null) {
			existJsonArray = new JSONArray();
		}
		int iiSize = msgArray.size();
		for (int ii = 0; ii < iiSize; ii++) {
			JSONObject shape = msgArray.getJSONObject(ii);
			String name = shape.getString("name");
			if (!"linker".equals(name)) {
				if (shape.get("dataAttributes") != null) {
					JSONObject jsonObj = new JSONObject();
					jsonObj.put("id", shape.getString("id"));
					jsonObj.put("name", shape.getString("name"));
					jsonObj.put("title", shape.getString("title"));
					jsonObj.put("text", shape.getString("text"));
					jsonObj.put("category", shape.getString("category"));
					jsonObj.put("dataAttributes", getCustom(shape.getJSONArray("dataAttributes")));
					existJsonArray.add(jsonObj);
				}
			}
		}
		return existJsonArray;
	}

	/**
	 * Replaces existing summaries that share an id with a shape in msgArray and appends the new
	 * summaries at the end. E.g. existing [A,B,C] and msgArray [B',D] give [A,C,B',D]. With an
	 * empty existing array this only appends, like getCreateJsonArray.
	 */
	public static JSONArray getUpdateJsonArray(JSONArray existJsonArray, JSONArray msgArray) {
		if (existJsonArray == null) {
			existJsonArray = new JSONArray();
		}
		List<Integer> listIndex = new ArrayList<Integer>();
		List<JSONObject> list = new ArrayList<JSONObject>();
		if (existJsonArray.size() > 0) {
			int iiSize = msgArray.size();
			for (int ii = 0; ii < iiSize; ii++) {
				JSONObject shape = msgArray.getJSONObject(ii);
				String name = shape.getString("name");
				if (!"linker".equals(name)) {
					if (shape.get("dataAttributes") != null) {
						JSONObject jsonObj = new JSONObject();
						jsonObj.put("id", shape.getString("id"));
						jsonObj.put("name", shape.getString("name"));
						jsonObj.put("title", shape.getString("title"));
						jsonObj.put("text", shape.getString("text"));
						jsonObj.put("category", shape.getString("category"));
						jsonObj.put("dataAttributes", getCustom(shape.getJSONArray("dataAttributes")));
						list.add(jsonObj);
						int size = existJsonArray.size();
						for (int i = 0; i < size; i++) {
							JSONObject tempJsonObj = existJsonArray.getJSONObject(i);
							if (jsonObj.getString("id").equals(tempJsonObj.getString("id"))) {
								listIndex.add(i);
							}
						}
					}
				}
			}
			// 删除旧节点，按下标从后往前删除
			Collections.sort(listIndex, Collections.reverseOrder());
			// The same index appears twice when msgArray repeats an id; the check below removes it
			// only once.
			int index = listIndex.size();
			for (int i = 0; i < index; i++) {
				if (i > 0 && listIndex.get(i).equals(listIndex.get(i - 1))) {
					continue;
				}
				existJsonArray.remove(listIndex.get(i).intValue());
			}
			// 添加新节点
			for (JSONObject jsonObject : list) {
				existJsonArray.add(jsonObject);
			}
		} else {
			int iiSize = msgArray.size();
			for (int ii = 0; ii < iiSize; ii++) {
				JSONObject shape = msgArray.getJSONObject(ii);
				String name = shape.getString("name");
				if (!"linker".equals(name)) {
					if (shape.get("dataAttributes") != null) {
						JSONObject jsonObj = new JSONObject();
						jsonObj.put("id", shape.getString("id"));
						jsonObj.put("name", shape.getString("name"));
						jsonObj.put("title", shape.getString("title"));
						jsonObj.put("text", shape.getString("text"));
						jsonObj.put("category", shape.getString("category"));
						jsonObj.put("dataAttributes", getCustom(shape.getJSONArray("dataAttributes")));
						existJsonArray.add(jsonObj);
					}
				}
			}
		}
		return existJsonArray;
	}

	/**
	 * Removes every existing summary whose id matches an attributed non-linker shape in msgArray;
	 * the summary built here is used only for its id. A null existing array is returned as null.
	 */
	public static JSONArray getDeletedJsonArray(JSONArray existJsonArray, JSONArray msgArray) {
		List<Integer> listIndex = new ArrayList<Integer>();
		if (existJsonArray != null) {
			int iiSize = msgArray.size();
			for (int ii = 0; ii < iiSize; ii++) {
				JSONObject shape = msgArray.getJSONObject(ii);
				String name = shape.getString("name");
				if (!"linker".equals(name)) {
					if (shape.get("dataAttributes") != null) {
						JSONObject jsonObj = new JSONObject();
						jsonObj.put("id", shape.getString("id"));
						jsonObj.put("name", shape.getString("name"));
						jsonObj.put("title", shape.getString("title"));
						jsonObj.put("text", shape.getString("text"));
						jsonObj.put("category", shape.getString("category"));
						jsonObj.put("dataAttributes", getCustom(shape.getJSONArray("dataAttributes")));
						int size = existJsonArray.size();
						for (int i = 0; i < size; i++) {
							JSONObject tempJsonObj = existJsonArray.getJSONObject(i);
							if (jsonObj.getString("id").equals(tempJsonObj.getString("id"))) {
								listIndex.add(i);
							}
						}

					}
				}
			}
			// 删除旧节点，按下标从后往前删除
			Collections.sort(listIndex, Collections.reverseOrder());
			// The same index appears twice when msgArray repeats an id; the check below removes it
			// only once.
			int index = listIndex.size();
			for (int i = 0; i < index; i++) {
				if (i > 0 && listIndex.get(i).equals(listIndex.get(i - 1))) {
					continue;
				}
				existJsonArray.remove(listIndex.get(i).intValue());
			}
		}
		return existJsonArray;
	}

	/**
	 * Returns one list per model, in input order, holding the summaries named in processNames
	 * tagged with the file's name, version and id; a file with no such shapes gives an empty list.
	 */
	public static List<List<JSONObject>> getShapeJson(List<PALRepositoryModel> list) throws Exception {
		List<List<JSONObject>> result = new ArrayList<List<JSONObject>>();
		for (PALRepositoryModel model : list) {
			List<JSONObject> list1 = new ArrayList<JSONObject>();
			JSONArray jsonArr = getJsonFile(model.getId());
			for (Object obj : jsonArr) {
				JSONObject json = (JSONObject) obj;
				if (processNames.contains(json.getString("name"))) {
					json.put("fileName", StringUtil.replaceBlank(model.getName()));
					json.put("fileVersion", model.getVersion());
					json.put("fileId", model.getId());
					list1.add(json);
				}
			}
			result.add(list1);
		}
		return result;
	}

	/**
	 * Maps each model id to its summaries named in processNames, without file tags; a repeated
	 * model id keeps the later list.
	 */
	public static Map<String, List<JSONObject>> getShapeJson2(List<PALRepositoryModel> list) throws Exception {
		Map<String, List<JSONObject>> result = new HashMap<String, List<JSONObject>>();
		for (PALRepositoryModel model : list) {
			List<JSONObject> list1 = new ArrayList<JSONObject>();
			JSONArray jsonArr = getJsonFile(model.getId());
			for (Object obj : jsonArr) {
				JSONObject json = (JSONObject) obj;
				if (processNames.contains(json.getString("name"))) {
					list1.add(json);
				}
			}
			result.put(model.getId(), list1);
		}
		return result;
	}

	/**
	 * Loads the file's definition through the query API and builds summaries with
	 * getShapeJsonToJsonObject; the JSON round trip yields new objects that callers can change
	 * without touching the list.
	 */
	private static JSONArray getJsonFile(String uuid) {
		String definition = PALRepositoryQueryAPIManager.getInstance().getProcessDefinition(null, uuid);
		List<JSONObject> list = getShapeJsonToJsonObject(definition);
		return JSONArray.parseArray(JSON.toJSONString(list));
	}

	/**
	 * Searches the file's summaries for the element key shapeId; returns an empty object, not
	 * null, when none matches.
	 */
	public static JSONObject getShapeById(String uuid, String shapeId) {
		JSONArray fileJson = getJsonFile(uuid);
		for (int i = 0; i < fileJson.size(); i++) {
			JSONObject shape = fileJson.getJSONObject(i);
			if (shape.getString("id").equals(shapeId)) {
				return shape;
			}
		}
		return new JSONObject();
	}

	/**
	 * Like getShapeJson(List), but keeps every summary without filtering by name.
	 */
	public static List<List<JSONObject>> getOrgShapeJson(List<PALRepositoryModel> list) throws Exception {
		List<List<JSONObject>> result = new ArrayList<List<JSONObject>>();
		for (PALRepositoryModel model : list) {
			List<JSONObject> list1 = new ArrayList<JSONObject>();
			JSONArray jsonArr = getJsonFile(model.getId());
			for (Object obj : jsonArr) {
				JSONObject json = (JSONObject) obj;
				json.put("fileName", StringUtil.replaceBlank(model.getName()));
				json.put("fileVersion", model.getVersion());
				json.put("fileId", model.getId());
				list1.add(json);
			}
			result.add(list1);
		}
		return result;
	}

}
