/*
 * Manages the attributes of shapes in process designer definitions held as JSON. It searches
 * cached shapes and rewrites the attribute lists inside shape dataAttributes when an attribute
 * configuration changes. It also builds the ordered attribute lists and the display values the
 * designer shows. Attribute lists start from a method model's valid attributes, filtered by scope,
 * then get titles, a used flag and an order from the workspace shape-attribute cache. The two
 * definition-and-sort entry points chain handlePlShapeAttrConfig, handleLatestLocalAttribute and
 * handleShapeAttrSortAndName over one parsed definition, and the BPMN one also calls
 * updateShapeDataAttributes; each step mutates the definition or its localAttribute object in
 * place.
 */
package com.evvalio.apps.coe.pal.pal.repository.designer;

import com.evvalio.apps.coe.pal.pal.method.cache.PALMethodCache;
import com.evvalio.apps.coe.pal.pal.method.model.PALMethodAttributeModel;
import com.evvalio.apps.coe.pal.pal.method.model.PALMethodModel;
import com.evvalio.apps.coe.pal.pal.method.util.PALMethodUtil;
import com.evvalio.apps.coe.pal.pal.repository.PALRepositoryQueryAPIManager;
import com.evvalio.apps.coe.pal.pal.repository.cache.PALRepositoryCache;
import com.evvalio.apps.coe.pal.pal.repository.cache.PALRepositoryShapeAttributeCache;
import com.evvalio.apps.coe.pal.pal.repository.cache.PALRepositoryShapeConfigCache;
import com.evvalio.apps.coe.pal.pal.repository.designer.cache.CoeDesignerShapeCache;
import com.evvalio.apps.coe.pal.pal.repository.designer.manage.CoeDesignerAPIManager;
import com.evvalio.apps.coe.pal.pal.repository.designer.model.BaseModel;
import com.evvalio.apps.coe.pal.pal.repository.designer.relation.cache.DesignerShapeRelationCache;
import com.evvalio.apps.coe.pal.pal.repository.designer.relation.dao.DesignerShapeRelationDao;
import com.evvalio.apps.coe.pal.pal.repository.designer.relation.model.DesignerShapeRelationModel;
import com.evvalio.apps.coe.pal.pal.repository.designer.web.CoeDesignerWeb;
import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryAttributeModel;
import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryModel;
import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryShapeAttributeModel;
import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryShapeConfigModel;
import com.evvalio.bpms.bpmn.engine.cache.ProcessDefCache;
import com.evvalio.bpms.bpmn.engine.model.def.ProcessDefinition;
import com.evvalio.bpms.org.model.DepartmentModel;
import com.evvalio.bpms.org.model.RoleModel;
import com.evvalio.bpms.org.model.UserModel;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.UUIDGener;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class CoeDesignerShapeAPIManager {
	/**
	 * Holder class. The JVM initializes it, and so builds the single instance, only when
	 * getInstance first reads it.
	 */
	private static class Inner {
		private static final CoeDesignerShapeAPIManager instance = new CoeDesignerShapeAPIManager();
	}

	public static CoeDesignerShapeAPIManager getInstance() {
		return Inner.instance;
	}

	/**
	 * The private constructor leaves getInstance as the only way to obtain an instance.
	 */
	private CoeDesignerShapeAPIManager() {

	}

	/**
	 * Filters cached shapes by the given criteria. An empty map returns every shape. When fileId
	 * is given, only that file's shapes are searched, and fileId alone returns all of them.
	 */
	public List<JSONObject> getShapeList(Map<String, String> map) {
		if (map.isEmpty()) {
			return getShapeList();
		}
		List<JSONObject> list = null;
		String fileId = map.get("fileId");
		// Scratch map that exist reuses for every shape in this call. It holds the current shape's
		// comparable fields under the same key names the criteria use.
		Map<String, String> map1 = new HashMap<String, String>();
		if (fileId != null) {
			list = new ArrayList<JSONObject>();
			JSONArray jsonArray = CoeDesignerShapeCache.getCache().get(fileId);
			if (jsonArray != null && jsonArray.size() > 0) {
				if (map.size() == 1) {
					for (Object obj : jsonArray) {
						list.add((JSONObject) obj);
					}
				} else {
					// With other criteria present, the fileId entry is also compared in exist.
					// map1 never holds a fileId, so that entry can only contribute false, and
					// matching rests on the other keys.
					addJson(map, list, map1, jsonArray);
				}
			}
		} else {
			// No fileId given: the shapes of every cached file are tested against the criteria.
			Iterator<JSONArray> it = CoeDesignerShapeCache.getCache().iterator();
			list = new ArrayList<JSONObject>();
			while (it.hasNext()) {
				JSONArray jsonArray = it.next();
				addJson(map, list, map1, jsonArray);
			}
		}
		return list;
	}

	/**
	 * Flattens every cached file's shape array into one list, in the cache iterator's order.
	 */
	public List<JSONObject> getShapeList() {
		List<JSONObject> list = null;
		Iterator<JSONArray> it = CoeDesignerShapeCache.getCache().iterator();
		list = new ArrayList<JSONObject>();
		while (it.hasNext()) {
			JSONArray jsonArray = it.next();
			for (Object obj : jsonArray) {
				JSONObject jsonObj = (JSONObject) obj;
				list.add(jsonObj);
			}
		}
		return list;
	}

	/**
	 * Appends each shape of one file that exist accepts. The list and map1 are shared across the
	 * calls made from getShapeList.
	 */
	private void addJson(Map<String, String> map, List<JSONObject> list, Map<String, String> map1, JSONArray jsonArray) {
		for (Object obj : jsonArray) {
			JSONObject jsonObj = (JSONObject) obj;
			if (exist(jsonObj, map1, map)) {
				list.add(jsonObj);
			}
		}
	}

	private boolean exist(JSONObject jsonObj, Map<String, String> map1, Map<String, String> map) {
		// dataAttributes is parsed as an object here. A shape whose dataAttributes is not a JSON
		// object makes this call fail.
		JSONObject jsonAttr = JSONObject.parseObject(jsonObj.getString("dataAttributes"));
		// Maps shape JSON fields onto criterion names: id becomes shapeId, text becomes shapeName,
		// name becomes shapeType, and dataAttributes.shapeDesc becomes shapeDesc.
		map1.put("shapeId", jsonObj.getString("id"));
		map1.put("shapeName", jsonObj.getString("text"));
		map1.put("shapeType", jsonObj.getString("name"));
		if (jsonAttr != null && jsonAttr.containsKey("shapeDesc")) {
			map1.put("shapeDesc", jsonAttr.getString("shapeDesc"));
		}
		// Collects one boolean per criterion, so the set holds at most true and false. A shape
		// matches when any single criterion matches. Example: criteria {shapeName: Start,
		// shapeType: event} against a shape with text Start and name task give {true, false}, so
		// the shape is accepted.
		Set<Boolean> result = new HashSet<>(2);
		Set<String> keySet = map.keySet();
		for (String key : keySet) {
			String value = map.get(key);
			result.add(value != null && value.equals(map1.get(key)));
		}
		if (result.size() > 0 && result.contains(true)) {
			return true;
		}
		return false;
	}

	/**
	 * 一接口修改属性配置，修改设计器过程图中对应元素信息
	 * 
	 * @param _uc
	 * @param id
	 * @param shapeName
	 * @param shapeAttrConfigs
	 * @param attributeXmlMap
	 */
	public void updateShapeAttribute(UserContext _uc, String id, String methodId, String shapeName,
			List<PALRepositoryShapeAttributeModel> shapeAttrConfigs, Map<String, Map<String, Object>> attributeXmlMap) {
		// Returns without doing anything when the repository id is not in the cache.
		PALRepositoryModel palModel = PALRepositoryCache.getCache().get(id);
		if (palModel == null) {
			return;
		}
		// Indexes the new configuration by attribute id; when an id repeats, the last model is
		// kept. Only key membership is read from this map below.
		Map<String, PALRepositoryShapeAttributeModel> shapeAttrConfigMap = new HashMap<>();
		for(PALRepositoryShapeAttributeModel model : shapeAttrConfigs){
			shapeAttrConfigMap.put(model.getAttrId(), model);
		}
		// Chooses the branch. Without a BPMS process definition bound to this PAL id, the stored
		// designer definition (version 0) is edited and stored directly, including localAttribute.
		// Otherwise the process definition is edited and saved through the BPMN save path, and
		// localAttribute is left untouched.
		String processDefId = PALRepositoryQueryAPIManager.getInstance().queryBpmsProcessDefIdByPalId(palModel.getId(), true);
		if (UtilString.isEmpty(processDefId)) {
			BaseModel _definition = CoeDesignerAPIManager.getInstance().getDefinition(palModel.getId(), 0);
			if (_definition == null) {
				return;
			}
			String define = _definition.getDefinition();
			JSONObject definition = JSONObject.parseObject(define);
			JSONObject tempElements = new JSONObject();
			// Each element is re-parsed from its string form, so edits go to a fresh object.
			// tempElements collects every element, changed or not, and replaces elements as a
			// whole afterwards.
			JSONObject elements = JSONObject.parseObject(definition.getString("elements"));
			Iterator<String> it = elements.keySet().iterator();
			while (it.hasNext()) {
				String key = it.next();
				JSONObject shape = JSONObject.parseObject(elements.getString(key));
				// Only shapes whose type name equals shapeName are rewritten. A shapeName of
				// linker rewrites nothing, and shapes without dataAttributes pass through
				// unchanged.
				if (shapeName.equals(shape.getString("name")) && !"linker".equals(shapeName)
						&& shape.get("dataAttributes") != null) {
					JSONArray dataAttributes = shape.getJSONArray("dataAttributes");
					if (!dataAttributes.isEmpty() && dataAttributes.size() > 0) {
						for (Object object : dataAttributes) {
							JSONObject obj = (JSONObject) object;
							if (obj.containsKey("attributesJsonArray")) {
								JSONArray attributesJsonArray = JSONArray
										.parseArray(obj.getString("attributesJsonArray"));
								JSONArray newArray = new JSONArray();
								Set<String> removeIds = new HashSet<>();
								Set<String> commonIds = new HashSet<>();
								// Keeps the existing attributes that are still in the
								// configuration, with their current values, and records the others
								// for removal. Null slots are not carried into the new array.
								for (int i = 0; i < attributesJsonArray.size(); i++) {
									if (attributesJsonArray.get(i) != null) {
										JSONObject attrObj = attributesJsonArray.getJSONObject(i);
										if(shapeAttrConfigMap.containsKey(attrObj.getString("key"))){
											newArray.add(attrObj);
											commonIds.add(attrObj.getString("key"));
										}else{
											removeIds.add(attrObj.getString("key"));
										}
									}
								}
								// Appends configured attributes the shape lacks, built from
								// attributeXmlMap through a JSON round trip; a config entry with
								// no map entry is skipped. Example: existing keys [a, b] and new
								// config [b, c] give [b, c], and a goes to removeIds.
								for(PALRepositoryShapeAttributeModel attrModel : shapeAttrConfigs){
									if(!commonIds.contains(attrModel.getAttrId())){
										Map<String, Object> map = attributeXmlMap.get(attrModel.getAttrId());
										if(map != null){
											JSONObject attrObj = JSONObject.parseObject(JSON.toJSONString(map));
											newArray.add(attrObj);
										}
									}
								}
								obj.put("attributesJsonArray", newArray);
								// Relation records of this shape that point at the dropped
								// attribute keys are deleted.
								if(removeIds.size() > 0){
									deleteRelationAttributes(palModel.getId(), shape.getString("id"), removeIds);
								}
							}
						}
					}
				}
				tempElements.put(key, shape);
			}
			definition.put("elements", tempElements);
			// 全局属性
			JSONObject localAttribute = JSONObject.parseObject(definition.getString("localAttribute"));
			if (localAttribute == null || localAttribute.isEmpty()) {
				localAttribute = new JSONObject();
			}
			localAttribute.remove(shapeName);
			JSONArray attributes = new JSONArray();
			for(PALRepositoryShapeAttributeModel attrModel : shapeAttrConfigs){
				Map<String, Object> map = attributeXmlMap.get(attrModel.getAttrId());
				if(map != null){
					JSONObject attrObj = JSONObject.parseObject(JSON.toJSONString(map));
					attributes.add(attrObj);
				}
			}
			if(attributes.size() > 0){
				localAttribute.put(shapeName, attributes);
			}
			definition.put("localAttribute", localAttribute);
			// Serialized and stored; none of the edits above persist until this call.
			_definition.setDefinition(definition.toString());
			CoeDesignerAPIManager.getInstance().storeDefinition(_definition);
		} else {
			// Applies the same element rewrite as the branch above, but to the process definition
			// read for this PAL id.
			String define = PALRepositoryQueryAPIManager.getInstance().getProcessDefinition(_uc, id);
			JSONObject definition = JSONObject.parseObject(define);
			JSONObject tempElements = new JSONObject();
			JSONObject elements = JSONObject.parseObject(definition.getString("elements"));
			Iterator<String> it = elements.keySet().iterator();
			while (it.hasNext()) {
				String key = it.next();
				JSONObject shape = JSONObject.parseObject(elements.getString(key));
				if (shapeName.equals(shape.getString("name")) && !"linker".equals(shapeName)
						&& shape.get("dataAttributes") != null) {
					JSONArray dataAttributes = shape.getJSONArray("dataAttributes");
					if (!dataAttributes.isEmpty() && dataAttributes.size() > 0) {
						for (Object object : dataAttributes) {
							JSONObject obj = (JSONObject) object;
							if (obj.containsKey("attributesJsonArray")) {
								JSONArray attributesJsonArray = JSONArray
										.parseArray(obj.getString("attributesJsonArray"));
								JSONArray newArray = new JSONArray();
								Set<String> removeIds = new HashSet<>();
								Set<String> commonIds = new HashSet<>();
								for (int i = 0; i < attributesJsonArray.size(); i++) {
									if (attributesJsonArray.get(i) != null) {
										JSONObject attrObj = attributesJsonArray.getJSONObject(i);
										if(shapeAttrConfigMap.containsKey(attrObj.getString("key"))){
											newArray.add(attrObj);
											commonIds.add(attrObj.getString("key"));
										}else{
											removeIds.add(attrObj.getString("key"));
										}
									}
								}
								for(PALRepositoryShapeAttributeModel attrModel : shapeAttrConfigs){
									if(!commonIds.contains(attrModel.getAttrId())){
										Map<String, Object> map = attributeXmlMap.get(attrModel.getAttrId());
										if(map != null){
											JSONObject attrObj = JSONObject.parseObject(JSON.toJSONString(map));
											newArray.add(attrObj);
										}
									}
								}
								obj.put("attributesJsonArray", newArray);
								if(removeIds.size() > 0){
									deleteRelationAttributes(palModel.getId(), shape.getString("id"), removeIds);
								}
							}
						}
					}
				}
				tempElements.put(key, shape);
			}
			definition.put("elements", tempElements);
			CoeDesignerWeb designerWeb = new CoeDesignerWeb(_uc);
			// The app id and version id come from the cached process definition, and the save is
			// issued as an edit of that version.
			ProcessDefinition definition1 = ProcessDefCache.getInstance().get(processDefId);
			String appId = definition1.getAppId();
			String processDefVerId = definition1.getVersionId();
			designerWeb.definitionOfBpmnSave(id, 0, appId, processDefId, "edit|" + processDefVerId, definition.toString(),
					"");
		}
	}

	private String validateJson(String str) {
		return str == null ? "" : str;
	}
	
	/**
	 * 二接口修改属性配置，删除已关联属性配置
	 * 
	 * @param uuid 版本号
	 * @param shapeId 图形ID
	 * @param removeAttrIds 要删除的属性ID
	 */
	public void deleteRelationAttributes(String uuid, String shapeId, Set<String> removeAttrIds){
		// Reads one shape's relations in one version from the cache and selects for deletion those
		// whose attribute id is in removeAttrIds. Relations with an empty shape id are kept.
		// deleteByIds is called with the collected list even when nothing matched.
		List<DesignerShapeRelationModel> list = DesignerShapeRelationCache.getListByShapeId(uuid, shapeId);
		if(list != null && list.size() > 0){
			List<String> ids = new ArrayList<>();
			for(DesignerShapeRelationModel model : list){
				if(UtilString.isEmpty(model.getShapeId()) || !removeAttrIds.contains(model.getAttrId())){
					continue;
				}
				ids.add(model.getId());
			}
			DesignerShapeRelationDao dao = new DesignerShapeRelationDao();
			dao.deleteByIds(ids);
		}
	}

	/**
	 * 二接口修改属性配置时，删除已关联属性配置
	 * 
	 * @param uuid 版本号
	 * @param shapeId 图形ID
	 * @param removeAttrIds 新属性配置
	 */
	@Deprecated
	public void deleteRelationAttributes(String uuid, String shapeId, String removeAttrIds){
		// Selects the opposite set to the method above: it deletes relations whose attribute id
		// does not occur in removeAttrIds, tested as a substring of that string. Example: with
		// "a1,b2", relations for a1 and b2 are kept and one for c3 is deleted; an attribute id "a"
		// is also kept because it occurs inside the string.
		List<DesignerShapeRelationModel> list = DesignerShapeRelationCache.getListByShapeId(uuid, shapeId);
		if(list != null && list.size() > 0){
			List<String> ids = new ArrayList<>();
			for(DesignerShapeRelationModel model : list){
				if(model.getShapeId().equals("")){
					continue;
				}
				String attrId = model.getAttrId();
				if(!removeAttrIds.contains(attrId)){
					ids.add(model.getId());
				}
			}
			DesignerShapeRelationDao dao = new DesignerShapeRelationDao();
			dao.deleteByIds(ids);
		}
	}
	
	/**
	 * Gives every non-linker shape that has a non-empty dataAttributes array an entry holding
	 * attributesJsonArray, appending a default entry with a new object id where none exists. It
	 * then merges the per-shape default attributes from localAttribute. elements is edited in
	 * place, so definition changes even when isUpdate stays false.
	 */
	public JSONObject updateShapeDataAttributes(JSONObject definition, JSONObject localAttribute) {
		JSONObject elements = definition.getJSONObject("elements");
		Iterator<String> it = elements.keySet().iterator();
		boolean isUpdate = false;
		while (it.hasNext()) {
			String key = it.next();
			JSONObject shape = elements.getJSONObject(key);
			String shapeName = shape.getString("name");
			if (!"linker".equals(shapeName) && shape.get("dataAttributes") != null) {
				JSONArray dataAttributes = shape.getJSONArray("dataAttributes");
				if (!dataAttributes.isEmpty() && dataAttributes.size() > 0) {
					// A shape counts as ready when any one of its data attribute entries has an
					// attributesJsonArray key.
					boolean isExist = false;
					for (Object object : dataAttributes) {
						JSONObject obj = (JSONObject) object;
						if (obj.containsKey("attributesJsonArray")) {
							isExist = true;
						}
					}
					if (!isExist) {
						// Template for the default entry: empty values and empty arrays. Only the
						// id is filled for each shape.
						String defaultDataAttribute = new String(
								"{\"name\":\"default\",\"type\":\"string\",\"value\":\"\",\"category\":\"default\",\"linksArray\":[],\"attributesContent\":\"\",\"attributesJsonArray\":[],\"privateAttribute\":[],\"privateAttributeContent\":[],\"shapeDesc\":\"\",\"shapeGroupId\":\"\",\"upFilesArray\":[],\"isCopy\":\"\",\"relevanceShapes\":[]}");
						JSONObject defaultDataAttributeObj = JSONObject.parseObject(defaultDataAttribute);
						defaultDataAttributeObj.put("id", UUIDGener.getObjectId());
						dataAttributes.add(defaultDataAttributeObj);
						shape.put("dataAttributes", dataAttributes);
						elements.put(key, shape);
						isUpdate = true;
					}
				}
			}
		}
		if (isUpdate) {
			definition.put("elements", elements);
		}
		definition = updateShapeLocalAttributes(definition, localAttribute);
		return definition;
	}

	/**
	 * 版本属性更新（更新默认属性配置）
	 */
	private JSONObject updateShapeLocalAttributes(JSONObject definition, JSONObject localAttribute) {
		// Nothing to merge when localAttribute is null or empty; the definition comes back
		// unchanged.
		if (localAttribute == null || localAttribute.isEmpty()) {
			return definition;
		} else {
			JSONObject elements = definition.getJSONObject("elements");
			Iterator<String> it = elements.keySet().iterator();
			while (it.hasNext()) {
				String shapeId = it.next();
				JSONObject shape = elements.getJSONObject(shapeId);
				String shapeName = shape.getString("name");
				// Only shapes whose type name has an entry in localAttribute are touched.
				if (!"linker".equals(shapeName) && localAttribute.containsKey(shapeName)
						&& shape.get("dataAttributes") != null) {
					JSONArray dataAttributes = shape.getJSONArray("dataAttributes");
					if (!dataAttributes.isEmpty() && dataAttributes.size() > 0) {
						for (Object object : dataAttributes) {
							JSONObject obj = (JSONObject) object;
							if (obj.containsKey("attributesJsonArray")) {
								JSONArray attrConfigArr = localAttribute.getJSONArray(shapeName);
								JSONArray attributesJsonArray = obj.getJSONArray("attributesJsonArray");
								// Appends each configured attribute whose id is not already
								// present, so existing values survive and a repeated call adds
								// nothing twice. Example: a shape with ids [a] and config [a, b]
								// ends with [a, b]. Each appended item is re-parsed from its
								// string form, so no two shapes get the same object.
								for (int i = 0; i < attrConfigArr.size(); i++) {
									JSONObject attrConfig = attrConfigArr.getJSONObject(i);
									boolean existAttr = false;
									for (int j = 0; j < attributesJsonArray.size(); j++) {
										JSONObject attrObj = attributesJsonArray.getJSONObject(j);
										if (attrObj != null && attrConfig.getString("id").equals(attrObj.getString("id"))) {
											existAttr = true;
											break;
										}
									}
									if (!existAttr) {
										attributesJsonArray.add(JSONObject.parseObject(new String(attrConfig.toString())));
									}
								}
								obj.put("attributesJsonArray", attributesJsonArray);
								// Only the first entry that has attributesJsonArray receives the
								// merge.
								break;
							}
						}
						shape.put("dataAttributes", dataAttributes);
					}
					elements.put(shapeId, shape);
				}
			}
			definition.put("elements", elements);
			return definition;
		}
	}

	/**
	 * 查询文件夹可设置的属性（不包含具体文件）
	 * 
	 * @param wsId      工作区ID
	 * @param shapeMethod      根据工作区查询的过程图方法
	 * @param shapeName         图形名称
	 * @param repositoryMethod   具体文件选择的方法
	 * @return
	 */
	public List<PALMethodAttributeModel> getValidAttributeModels(String wsId, String shapeMethod, String shapeName,
			String repositoryMethod) {
		List<PALMethodAttributeModel> result = new ArrayList<>();
		// The basic and standard methods yield an empty list without any cache lookup.
		if ("basic".equals(shapeMethod)) {
			return result;
		}
		if ("standard".equals(shapeMethod)) {
			return result;
		}
		// bpmn is looked up as process.bpmn2, and a lane takes its method from the repository
		// file's method.
		if ("bpmn".equals(shapeMethod)) {
			shapeMethod = "process.bpmn2";
		}
		if ("lane".equals(shapeMethod)) {
			shapeMethod = repositoryMethod;
		}
		PALMethodModel palMethodModel = PALMethodCache.getPALMethodModelById(shapeMethod);
		List<PALMethodAttributeModel> attributes = palMethodModel.getAttributes();
		if (attributes != null) {
			for (PALMethodAttributeModel attributeModel : attributes) {
				if (!attributeModel.getIsValid()) {
					continue;
				}
				String scope = attributeModel.getScope();
				// Scope is tested by substring. A scope that contains the shape name anywhere, or
				// contains any asterisk, admits the attribute.
				if (scope.contains(shapeName) || "*".equals(scope) || scope.contains("*")) {
					result.add(attributeModel.clone());
				}
			}
		}
		// 排列
		if (result.size() > 0) {
			// Workspace entries stored under the shape name "all" supply default titles and
			// orders. Entries for this shape override them, and only those entries mark an
			// attribute as used.
			List<PALRepositoryShapeAttributeModel> tempShapeAttrList = PALRepositoryShapeAttributeCache.getAttributeListByShapeName(wsId,
					shapeMethod, "all");
			Map<String, PALRepositoryShapeAttributeModel> map2 = new HashMap<>();
			for(PALRepositoryShapeAttributeModel model : tempShapeAttrList){
				map2.put(model.getAttrId(), model);
			}
			List<PALRepositoryShapeAttributeModel> shapeAttrList = PALRepositoryShapeAttributeCache.getAttributeListByShapeName(wsId,
					shapeMethod, shapeName);
			Map<String, PALRepositoryShapeAttributeModel> map = new HashMap<>();
			for(PALRepositoryShapeAttributeModel model : shapeAttrList){
				if("all".equals(model.getShapeName())){
					continue;
				}
				map.put(model.getAttrId(), model);
			}
			// Example: key k with an "all" entry (title T1, order 5) and a shape entry (title T2,
			// order 2) ends with title T2, sort "2" and use true. With neither entry it keeps its
			// method title, sort "0" and use false.
			for (PALMethodAttributeModel model : result) {
				model.setNewTitle(model.getTitle());
				model.setUse(false);
				model.setSort("0");
				if(map2.containsKey(model.getKey())){
					model.setNewTitle(map2.get(model.getKey()).getAttrName());
					model.setSort(map2.get(model.getKey()).getOrderIndex() + "");
				}
				if(map.containsKey(model.getKey())){
					model.setNewTitle(map.get(model.getKey()).getAttrName());
					model.setSort(map.get(model.getKey()).getOrderIndex() + "");
					model.setUse(true);
				}
			}
			// Sorting is opt-in through the app property ATTRIBUTESORT, which defaults to false.
			boolean appParamSort = SDK.getAppAPI().getPropertyBooleanValue("com.evvalio.apps.coe.pal",
					"ATTRIBUTESORT", false);
			if (appParamSort) {
				// Attributes with a non-zero sort come first, in ascending order. Those with sort
				// 0 or an empty sort tie with each other and follow, keeping their relative order
				// because List.sort is stable. Example: sorts 3, 0, 1 become 1, 3, 0.
				result.sort((o1, o2) -> {
					if ((!UtilString.isEmpty(o1.getSort()) && Integer.parseInt(o1.getSort()) != 0)
							|| (!UtilString.isEmpty(o2.getSort()) && Integer.parseInt(o2.getSort()) != 0)) {
						if (!UtilString.isEmpty(o1.getSort()) && Integer.parseInt(o1.getSort()) != 0) {
							if (!UtilString.isEmpty(o2.getSort()) && Integer.parseInt(o2.getSort()) != 0) {
								return Integer.parseInt(o1.getSort()) - Integer.parseInt(o2.getSort());
							} else {
								return -1;
							}
						} else {
							return 1;
						}
					} else {
						return 0;
					}
				});
			}
		}
		return result;
	}

	/**
	 * 查询文件夹可设置的属性（不包含具体文件，并查询使用的属性列表）
	 * 
	 * @param wsId      工作区ID
	 * @param shapeMethodId      根据工作区查询的过程图方法
	 * @param shapeName          图形名称
	 * @param reposiotryMethodId   具体文件选择的方法
	 * @return
	 */
	public List<PALMethodAttributeModel> getValidAndUseAttributeModels(String wsId, String shapeMethodId,
			String shapeName, String reposiotryMethodId) {
		// Keeps only the attributes that getValidAttributeModels marked as used, meaning those
		// with an entry for this shape, in the order that method produced.
		List<PALMethodAttributeModel> result = new ArrayList<>();
		List<PALMethodAttributeModel> validList = getValidAttributeModels(wsId, shapeMethodId, shapeName,
				reposiotryMethodId);
		for (PALMethodAttributeModel model : validList) {
			if (model.getUse()) {
				result.add(model);
			}
		}
		return result;
	}
	
	/**
	 * 查询流程过程图可设置的属性（包含具体文件）
	 * @param wsId      工作区ID
	 * @param methodId   具体文件选择的方法
	 * @return
	 */
	public List<PALMethodAttributeModel> getAllValidShapeAttributeModels(String wsId, String methodId) {
		List<PALMethodAttributeModel> result = new ArrayList<>();
		// Same early exits and bpmn mapping as getValidAttributeModels. There is no lane case,
		// because no shape name is involved.
		if ("basic".equals(methodId)) {
			return result;
		}
		if ("standard".equals(methodId)) {
			return result;
		}
		if ("bpmn".equals(methodId)) {
			methodId = "process.bpmn2";
		}
		PALMethodModel palMethodModel = PALMethodCache.getPALMethodModelById(methodId);
		List<PALMethodAttributeModel> attributes = palMethodModel.getAttributes();
		if (attributes != null) {
			for (PALMethodAttributeModel attributeModel : attributes) {
				if (!attributeModel.getIsValid()) {
					continue;
				}
				String scope = attributeModel.getScope();
				// Scope rule: the scope must be non-empty, and it must contain an asterisk, or
				// contain no percent sign, or contain both a percent sign and a comma. Example:
				// task and * are kept, %x,%y is kept, %x is dropped, and an empty scope is
				// dropped.
				if (!UtilString.isEmpty(scope) && ("*".equals(scope) || scope.contains("*") || (scope.contains("%") && scope.contains(","))
						 || !scope.contains("%"))) {
					result.add(attributeModel.clone());
				}
			}
			// 排列
			if (result.size() > 0) {
				List<PALRepositoryShapeAttributeModel> tempShapeAttrList = PALRepositoryShapeAttributeCache.getAttributeListByShapeName(wsId,
						methodId, "all");
				Map<String, PALRepositoryShapeAttributeModel> map2 = new HashMap<>();
				for(PALRepositoryShapeAttributeModel model : tempShapeAttrList){
					map2.put(model.getAttrId(), model);
				}
				// Used flags come from every shape's entries for this method, so an attribute used
				// by any shape counts as used.
				List<PALRepositoryShapeAttributeModel> shapeAttrList = PALRepositoryShapeAttributeCache.getAttributeListByMethod(wsId, methodId);
				Map<String, PALRepositoryShapeAttributeModel> map = new HashMap<>();
				for(PALRepositoryShapeAttributeModel model : shapeAttrList){
					if("all".equals(model.getShapeName())){
						continue;
					}
					map.put(model.getAttrId(), model);
				}
				for (PALMethodAttributeModel model : result) {
					model.setNewTitle(model.getTitle());
					model.setUse(false);
					model.setSort("0");
					if(map2.containsKey(model.getKey())){
						model.setNewTitle(map2.get(model.getKey()).getAttrName());
						model.setSort(map2.get(model.getKey()).getOrderIndex() + "");
					}
					if(map.containsKey(model.getKey())){
						model.setNewTitle(map.get(model.getKey()).getAttrName());
						model.setSort(map.get(model.getKey()).getOrderIndex() + "");
						model.setUse(true);
					}
				}
				// Always sorted, unlike getValidAttributeModels, using the same comparator rule:
				// non-zero sorts ascending first, zeros after.
				result.sort((o1, o2) -> {
					if ((!UtilString.isEmpty(o1.getSort()) && Integer.parseInt(o1.getSort()) != 0)
							|| (!UtilString.isEmpty(o2.getSort()) && Integer.parseInt(o2.getSort()) != 0)) {
						if (!UtilString.isEmpty(o1.getSort()) && Integer.parseInt(o1.getSort()) != 0) {
							if (!UtilString.isEmpty(o2.getSort()) && Integer.parseInt(o2.getSort()) != 0) {
								return Integer.parseInt(o1.getSort()) - Integer.parseInt(o2.getSort());
							} else {
								return -1;
							}
						} else {
							return 1;
						}
					} else {
						return 0;
					}
				});
			}
		}
		return result;
	}

	/**
	 * 查询文件夹可设置的属性（包含具体文件，并查询已使用的属性结果）
	 * @param wsId      工作区ID
	 * @param methodId   具体文件选择的方法
	 * @return
	 */
	public List<PALMethodAttributeModel> getAllValidAndUseShapeAttributeModels(String wsId, String methodId) {
		List<PALMethodAttributeModel> result = new ArrayList<>();
		// 可选择的属性模型
		List<PALMethodAttributeModel> validList = getAllValidShapeAttributeModels(wsId, methodId);
		for (PALMethodAttributeModel model : validList) {
			if (model.getUse()) {
				result.add(model);
			}
		}
		return result;
	}

	/**
	 * 已使用的图形属性，按属性key
	 */
	public Map<String, PALMethodAttributeModel> getAllValidAndUseShapeAttributeModelsMap(String wsId, String methodId) {
		// Keyed by attribute key; if a key repeats, the later model wins.
		Map<String, PALMethodAttributeModel> result = new HashMap<>();
		for (PALMethodAttributeModel model : getAllValidAndUseShapeAttributeModels(wsId, methodId)) {
			result.put(model.getKey(), model);
		}
		return result;
	}

	/**
	 * 根据【可用的属性模型】和【已关联的属性列表】重新排列属性模型
	 * @param attributes	可用的属性模型
	 * @param fileAttrList	文件夹已关联的属性列表
	 * @param shapeAttrList	图形已关联的属性列表
	 * @return
	 */
	public List<PALMethodAttributeModel> handleAttrByList(List<PALMethodAttributeModel> attributes,
			List<PALRepositoryAttributeModel> fileAttrList, List<PALRepositoryShapeAttributeModel> shapeAttrList) {

		// fileAttrList takes precedence; shapeAttrList is read only when fileAttrList is null.
		if (fileAttrList != null) {
			List<PALMethodAttributeModel> usedAttrs = Lists.newArrayList();
			// Used attributes are collected in the order of the associated list, taking their name
			// and order index from it. An attribute matched by two associated entries is collected
			// twice.
			for (int i = 0; i < fileAttrList.size(); i++) {
				PALRepositoryAttributeModel model1 = fileAttrList.get(i);
				for (int j = 0; j < attributes.size(); j++) {
					PALMethodAttributeModel model2 = attributes.get(j);
					if (model1.getAttrId().equals(model2.getKey())) {
						model2.setUse(true);
						model2.setNewTitle(model1.getAttrName());
						model2.setSort(model1.getOrderIndex() + "");
						usedAttrs.add(model2);
					}
				}
			}
			// Removes the used models from the caller's list, leaving only the unused ones there.
			Iterator<PALMethodAttributeModel> iterator = attributes.iterator();
			while (iterator.hasNext()) {
				PALMethodAttributeModel model = iterator.next();
				// The iterator's remove may run more than once for one element if usedAttrs holds the
				// same key twice. A second remove on the same element throws
				// IllegalStateException.
				usedAttrs.forEach(temp -> {
					if (temp.getKey().equals(model.getKey())) {
						iterator.remove();
					}
				});
			}
			// Unused attributes are reset to their defaults: sort 0, the method title, and not
			// used.
			attributes.forEach(attributeModel -> {
				attributeModel.setSort("0");
				attributeModel.setNewTitle(attributeModel.getTitle());
				attributeModel.setUse(false);
			});
			// The returned list is usedAttrs followed by the unused models, and the caller's
			// attributes list is left holding only the unused ones. Example: attributes [a, b, c]
			// with file list [c, a] return [c, a, b].
			List<PALMethodAttributeModel> unusedAttrs = attributes;
			attributes = usedAttrs;
			attributes.addAll(unusedAttrs);
			return attributes;
		} else {
			// Same reordering, driven by the shape's associated list instead.
			List<PALMethodAttributeModel> usedAttrs = Lists.newArrayList();
			for (int i = 0; i < shapeAttrList.size(); i++) {
				PALRepositoryShapeAttributeModel model1 = shapeAttrList.get(i);
				for (int j = 0; j < attributes.size(); j++) {
					PALMethodAttributeModel model2 = attributes.get(j);
					if (model1.getAttrId().equals(model2.getKey())) {
						model2.setUse(true);
						model2.setNewTitle(model1.getAttrName());
						model2.setSort(model1.getOrderIndex() + "");
						usedAttrs.add(attributes.get(j));
					}
				}
			}
			Iterator<PALMethodAttributeModel> iterator = attributes.iterator();
			while (iterator.hasNext()) {
				PALMethodAttributeModel model = iterator.next();
				usedAttrs.forEach(temp -> {
					if (temp.getKey().equals(model.getKey())) {
						iterator.remove();
					}
				});
			}
			attributes.forEach(attributeModel -> {
				attributeModel.setSort("0");
				attributeModel.setNewTitle(attributeModel.getTitle());
				attributeModel.setUse(false);
			});
			List<PALMethodAttributeModel> unusedAttrs = attributes;
			attributes = usedAttrs;
			attributes.addAll(unusedAttrs);
			return attributes;
		}

	}
	
	/**
	 * 更新版本属性
	 * 
	 * @param localAttribute
	 * @param wsid
	 * @param methodId
	 * @param attrList
	 */
	public void handleLatestLocalAttribute(JSONObject localAttribute, String wsid, String methodId,
			List<PALMethodAttributeModel> attrList) {

		// Renames entries in localAttribute to the current attribute titles. For each workspace
		// shape name configured for the method, every entry in that name's array whose id equals
		// an attribute key gets name set to newTitle. Entries are neither added nor removed, and
		// their order stays.
		if (!localAttribute.isEmpty()) {
			List<PALRepositoryShapeAttributeModel> shapeAttributeList = PALRepositoryShapeAttributeCache.getAttributeListByMethod(wsid,
					methodId);
			for (int j = 0; j < shapeAttributeList.size(); j++) {
				PALRepositoryShapeAttributeModel shapeAttributeModel = shapeAttributeList.get(j);
				String shapeName = shapeAttributeModel.getShapeName();
				if (localAttribute.containsKey(shapeName)) {
					JSONArray array = localAttribute.getJSONArray(shapeName);
					attrList.forEach(attr -> {
						for (int i = 0; i < array.size(); i++) {
							JSONObject object = array.getJSONObject(i);
							if (attr.getKey().equals(object.getString("id"))) {
								String title = attr.getNewTitle();
								object.put("name", title);
							}
						}
					});
				}
			}
		}
	}


	/**
	 * Returns the attribute keys in attrList order and renames matching attributes in every
	 * shape's lists in place. Elements without a dataAttributes array are skipped.
	 */
	public List<String> handleShapeAttrSortAndName(JSONObject definition, String wsid, String methodId,
			List<PALMethodAttributeModel> attrList) {

		// The sort list is the attrList keys in order. The callers shown build attrList with
		// getAllValidShapeAttributeModels, so it follows that method's ordering.
		List<String> shapeAttrSort = Lists.newArrayList();
		attrList.forEach(attr -> {
			shapeAttrSort.add(attr.getKey());
		});
		JSONObject elements = definition.getJSONObject("elements");
		Iterator<String> it = elements.keySet().iterator();
		while (it.hasNext()) {
			String key = it.next();
			JSONObject shape = elements.getJSONObject(key);
			JSONArray dataAttributes = shape.getJSONArray("dataAttributes");
			if (dataAttributes != null && !dataAttributes.isEmpty() && dataAttributes.size() > 0) {
				for (Object object : dataAttributes) {
					JSONObject obj = (JSONObject) object;
					if (obj.containsKey("attributesJsonArray")) {
						JSONArray attributesJsonArray = obj.getJSONArray("attributesJsonArray");
						attrList.forEach(attr -> {
							for (int i = 0; i < attributesJsonArray.size(); i++) {
								JSONObject object2 = attributesJsonArray.getJSONObject(i);
								// Null or empty slots are skipped before the id is read.
								if (object2 != null && object2.size() > 0) {
									if (object2.getString("id").equals(attr.getKey())) {
										String title = attr.getNewTitle();
										object2.put("name", title);
									}
								}
							}
						});
					}
				}
			}
		}
		return shapeAttrSort;
	}

	/**
	 * Seeds localAttribute from workspace configuration. Each shape-attribute entry for the method
	 * adds one attribute object, built from the method's attribute definition, to the array under
	 * its shape name. Nothing checks whether an entry is already present; the callers shown run
	 * this only when localAttribute is empty.
	 */
	public void handlePlShapeAttrConfig(String wsid, String methodId, JSONObject localAttribute) {

		PALMethodModel palMethodModel = PALMethodCache.getPALMethodModelById(methodId);
		// An unknown method id leaves localAttribute unchanged.
		if (palMethodModel == null)
			return;
		List<PALMethodAttributeModel> attributes = palMethodModel.getAttributes();
		// attributeMap holds one map per attribute key, with the same fields as the attribute
		// objects stored in shapes (id, name, key, value, type, ref, scope and so on).
		Map<String, Map<String, Object>> attributeMap = new HashMap<>();
		if (attributes != null) {
			for (PALMethodAttributeModel AttributeModel : attributes) {
				Map<String, Object> map1 = new HashMap<>();
				map1.put("id", AttributeModel.getKey());
				map1.put("name", AttributeModel.getTitle());
				map1.put("icon", "../apps/com.evvalio.apps.coe.pal/img/icon/shape_attribute.png");
				map1.put("key", AttributeModel.getKey());
				map1.put("value", AttributeModel.getValue());
				map1.put("type", AttributeModel.getType());
				map1.put("ref", AttributeModel.getRef());
				map1.put("readonly", AttributeModel.getReadonly());
				map1.put("groupPath", AttributeModel.getGroupPath());
				map1.put("scope", AttributeModel.getScope());
				attributeMap.put(AttributeModel.getKey(), map1);
			}
		}
		List<PALRepositoryShapeAttributeModel> shapeAttributeList = PALRepositoryShapeAttributeCache.getAttributeListByMethod(wsid,
				methodId);
		if (shapeAttributeList != null && shapeAttributeList.size() > 0) {
			for (PALRepositoryShapeAttributeModel shapeAttributeModel : shapeAttributeList) {
				String shapeName = shapeAttributeModel.getShapeName();
				String attrId = shapeAttributeModel.getAttrId();
				// Entries whose attribute id is missing from the method model add nothing. No
				// array is created for their shape name when none exists yet.
				if (localAttribute.containsKey(shapeName)) {
					JSONArray array = localAttribute.getJSONArray(shapeName);
					Map<String, Object> map = attributeMap.get(attrId);
					if (map != null) {
						// Each add gets its own JSONObject from a serialize-and-parse round trip,
						// so no two arrays share one map.
						JSONObject obj = JSONObject.parseObject(JSON.toJSONString(map));
						array.add(obj);
						localAttribute.put(shapeName, array);
					}
				} else {
					JSONArray array = new JSONArray();
					Map<String, Object> map = attributeMap.get(attrId);
					if (map != null) {
						JSONObject obj = JSONObject.parseObject(JSON.toJSONString(map));
						array.add(obj);
						localAttribute.put(shapeName, array);
					}
				}
			}
		}
	}

	/**
	 * Returns {define, sort}. define is the definition with localAttribute seeded when empty and
	 * attribute names refreshed to the current titles; sort is the attribute keys in display
	 * order. Shapes' attribute lists are renamed here but not extended.
	 */
	public JSONObject getCoeDefinitionAndSort(String define, String wsid, String methodId) {
		JSONObject definition = JSONObject.parseObject(define);
		// When present, localAttribute is the object inside definition, so later edits land in it;
		// the put further down covers the newly created case.
		JSONObject localAttribute = definition.containsKey("localAttribute") ? definition.getJSONObject("localAttribute")
				: new JSONObject();
		if (localAttribute.isEmpty()) {
			handlePlShapeAttrConfig(wsid, methodId, localAttribute);
		}
		List<PALMethodAttributeModel> attrList = getAllValidShapeAttributeModels(wsid, methodId);
		handleLatestLocalAttribute(localAttribute, wsid, methodId, attrList);
		List<String> sortList = handleShapeAttrSortAndName(definition, wsid, methodId, attrList);
		definition.put("localAttribute", localAttribute);
		define = definition.toString();
		JSONObject object = new JSONObject();
		object.put("define", define);
		object.put("sort", sortList);
		return object;
	}

	/**
	 * Attaches commonShapeConfig to the definition. It holds the method's shape configs, plus
	 * those of each custom method id from PALMethodUtil.getCustom when that string is not empty.
	 * Only {define} is returned.
	 */
	public JSONObject getCoeProcessShapeConfig(String define, String wsId, String methodId, String uuid) {
		JSONObject definition = JSONObject.parseObject(define);
		String methods = PALMethodUtil.getCustom(methodId, uuid);
		JSONObject object;
		if (StringUtils.isEmpty(methods)) {
			object = getCommonShapeConfig(wsId,methodId);
		} else {
			object = getCommonShapeConfig(wsId, methodId, methods);
		}
		definition.put("commonShapeConfig", object);
		JSONObject obj = new JSONObject();
		obj.put("define", definition.toString());
		return obj;
	}
	
	/**
	 * 获取共性图形配置
	 * @return
	 */
	public JSONObject getCommonShapeConfig(String wsId,String methodId) {
		// Groups configs by shape id. Each key maps to an array of parsed attribute JSON, in cache
		// order.
		List<PALRepositoryShapeConfigModel> list = PALRepositoryShapeConfigCache.getShapeConfigListByMethodId(wsId,
				methodId);
		JSONObject object = new JSONObject();
		for (PALRepositoryShapeConfigModel model : list) {
			if (object.containsKey(model.getShapeId())) {
				JSONArray array = object.getJSONArray(model.getShapeId());
				array.add(JSON.parseObject(model.getAttribute()));
			} else {
				JSONArray configArray = new JSONArray();
				configArray.add(JSON.parseObject(model.getAttribute()));
				object.put(model.getShapeId(), configArray);
			}
		}
		return object;
	}

	/**
	 * 获取共性图形配置
	 * @return
	 */
	public JSONObject getCommonShapeConfig(String wsId,String methodId, String methods) {
		List<PALRepositoryShapeConfigModel> list = PALRepositoryShapeConfigCache.getShapeConfigListByMethodId(wsId,
				methodId);
		JSONObject object = new JSONObject();
		for (PALRepositoryShapeConfigModel model : list) {
			if (object.containsKey(model.getShapeId())) {
				JSONArray array = object.getJSONArray(model.getShapeId());
				array.add(JSON.parseObject(model.getAttribute()));
			} else {
				JSONArray configArray = new JSONArray();
				configArray.add(JSON.parseObject(model.getAttribute()));
				object.put(model.getShapeId(), configArray);
			}
		}
		// methods is split on commas into method ids. Their configs are appended after the base
		// method's under the same shape ids, so one shape can hold configs from several methods.
		String[] methodIds = methods.split(",");
		for(int i=0; i<methodIds.length; i++){
			List<PALRepositoryShapeConfigModel> list1 = PALRepositoryShapeConfigCache.getShapeConfigListByMethodId(wsId,
					methodIds[i]);
			for (PALRepositoryShapeConfigModel model : list1) {
				if (object.containsKey(model.getShapeId())) {
					JSONArray array = object.getJSONArray(model.getShapeId());
					array.add(JSON.parseObject(model.getAttribute()));
				} else {
					JSONArray configArray = new JSONArray();
					configArray.add(JSON.parseObject(model.getAttribute()));
					object.put(model.getShapeId(), configArray);
				}
			}
		}
		return object;
	}
	
	/**
	 * Works like getCoeDefinitionAndSort, but a newly seeded localAttribute is also merged into
	 * the shapes. updateShapeDataAttributes gives each shape an attributesJsonArray holder and
	 * appends the default attributes it lacks.
	 */
	public JSONObject getBpmnDefinitionAndSort(String define, String wsid, String methodId) {
		JSONObject definition = JSONObject.parseObject(define);
		JSONObject localAttribute = definition.containsKey("localAttribute") ? definition.getJSONObject("localAttribute")
				: new JSONObject();
		if (localAttribute.isEmpty()) {
			handlePlShapeAttrConfig(wsid, methodId, localAttribute);
			// Stored in the definition before the update, so the merged definition carries the
			// seeded object.
			definition.put("localAttribute", localAttribute);
			definition = updateShapeDataAttributes(definition, localAttribute);
		}
		List<PALMethodAttributeModel> attrList = getAllValidShapeAttributeModels(wsid, methodId);
		handleLatestLocalAttribute(localAttribute, wsid, methodId, attrList);
		List<String> sortList = handleShapeAttrSortAndName(definition, wsid, methodId, attrList);
		definition.put("localAttribute", localAttribute);
		define = definition.toString();
		JSONObject object = new JSONObject();
		object.put("define", define);
		object.put("sort", sortList);
		return object;
	}

	/**
	 * 三接口修改属性配置，更新设计器过程图中对应元素信息
	 * @param uuid
	 * @param define
	 * @return
	 */
	public String updateShapeConfig(String uuid, String define) {
		// The repository model supplies the workspace and method ids used in the lookups below.
		PALRepositoryModel plModel = PALRepositoryCache.getCache().get(uuid);
		JSONObject definition = JSONObject.parseObject(define);
		JSONObject elements = definition.getJSONObject("elements");
		// Caches the used attribute models per shape name across all shapes. A shape name whose
		// lookup returned nothing is not stored, so it is looked up again for the next shape with
		// that name.
		Map<String, Map<String, PALMethodAttributeModel>> shapeAttrMap = new HashMap<>();
		Iterator<String> it = elements.keySet().iterator();
		while (it.hasNext()) {
			String shapeId = it.next();
			JSONObject shape = elements.getJSONObject(shapeId);
			String shapeName = shape.getString("name");
			if(!"linker".equals(shapeName)){
				JSONArray configValueArr = new JSONArray();
				// 共性图形配置
				List<PALRepositoryShapeConfigModel> commonShapeConfig = PALRepositoryShapeConfigCache.getShapeConfigListByShapeId(plModel.getWsId(), plModel.getMethodId(), shapeName);
				if(shape.get("dataAttributes")!= null){
					JSONArray dataAttributes = shape.getJSONArray("dataAttributes");
					for (int i = 0; i < dataAttributes.size(); i++) {
						JSONObject attr1 = dataAttributes.getJSONObject(i);
						// Only the first data attribute entry that holds dataShowConfig is
						// processed; the break after its value is written ends the loop.
						if (attr1.containsKey("dataShowConfig")) {
							JSONObject dataShowConfigObj = attr1.getJSONObject("dataShowConfig");
							Map<String, JSONObject> configMap = new HashMap<>();
							if (dataShowConfigObj.containsKey("config")) {
								JSONArray configArr = dataShowConfigObj.getJSONArray("config");
								for (int j = 0; j < configArr.size(); j++) {
									JSONObject configObj = configArr.getJSONObject(j);
									// Config positions are keyed horizontal|verity. A later config
									// at the same position replaces an earlier one.
									configMap.put(configObj.getString("horizontal")+"|"+configObj.getString("verity"), configObj);
								}
							}
							//若有共性图形，但是图形已设置属性配置，以属性配置为准
							for(PALRepositoryShapeConfigModel common : commonShapeConfig){
								JSONObject configObj = JSONObject.parseObject(common.getAttribute());
								if(!configMap.containsKey(configObj.getString("horizontal")+"|"+configObj.getString("verity"))){
									configMap.put(configObj.getString("horizontal")+"|"+configObj.getString("verity"), configObj);
								}
							}
							// One output object per position. HashMap iteration gives the output
							// array no fixed order.
							for(Map.Entry<String, JSONObject> entry : configMap.entrySet()) {
								JSONObject valueObj = new JSONObject();
								JSONObject configObj = entry.getValue();
								String horizontal = configObj.getString("horizontal");
								String verity = configObj.getString("verity");
								String iconContent = configObj.getString("iconContent");
								boolean isShowAttrName = configObj.containsKey("isShowAttrName") ? configObj.getBooleanValue("isShowAttrName") : false;
								String cfgContent = configObj.getString("cfgContent");
								String name = "";
								String value = "";
								String icon = "";
								String showType = configObj.getString("showType");
								if("attribute".equals(showType)){
									if(!shapeAttrMap.containsKey(shapeName)){
										// The shape's category, with underscores turned into dots,
										// is passed as the shape method, and the file's method is
										// passed for the lane case.
										List<PALMethodAttributeModel> list = getValidAndUseAttributeModels(plModel.getWsId(), shape.getString("category").replace("_", "."), shapeName, plModel.getMethodId());
										if(list.size() > 0){
											Map<String, PALMethodAttributeModel> attributeModelMap = new HashMap<>();
											for(PALMethodAttributeModel attributeModel : list){
												attributeModelMap.put(attributeModel.getKey(), attributeModel);
											}
											shapeAttrMap.put(shapeName, attributeModelMap);
										}
									}
									String key = configObj.getString("key");
									// Keys that are not used attributes of this shape type leave
									// name and value empty.
									if(shapeAttrMap.containsKey(shapeName) && shapeAttrMap.get(shapeName).get(key) != null){
										PALMethodAttributeModel attributeModel = shapeAttrMap.get(shapeName).get(key);
										String newTitle = attributeModel.getNewTitle();
										name = newTitle;
										String type = attributeModel.getType();
										String ref = attributeModel.getRef();
										// Relation attributes: ref is JSON whose type field
										// chooses where the text comes from.
										if("relation".equals(type)){
											JSONObject refObj = JSONObject.parseObject(ref);
											String relationType = refObj.getString("type");
											List<String> textList = new ArrayList<>();
											List<DesignerShapeRelationModel> relationModels = DesignerShapeRelationCache.getListByAttrId(uuid, shapeId, key);
											// Shape relations show the related shape's stored
											// text. File relations show the name of the first
											// in-use repository model of the related version, and
											// versions without one add nothing. Texts are sorted
											// and joined with |; for example [B, A] gives A|B.
											if("shape".equals(relationType)){
												for(DesignerShapeRelationModel model : relationModels){
													textList.add(model.getRelationShapeText());
												}
											}else{
												for(DesignerShapeRelationModel model : relationModels){
													String versionId = model.getRelationFileId();
													List<PALRepositoryModel> list = PALRepositoryCache.getByVersionId(versionId);
													if(list != null){
														for (PALRepositoryModel ver : list) {
															if (ver.isUse()) {
																textList.add(ver.getName());
																break;
															}
														}
													}
												}
											}
											Collections.sort(textList);
											value = StringUtils.join(textList, "|");
										}else if("awsorg".equals(type)){
											Set<String> filter = new HashSet<>();
											JSONObject refObj = JSONObject.parseObject(ref);
											JSONArray scope = refObj.getJSONArray("scope");
											List<String> textList = new ArrayList<>();
											List<String> deptList = new ArrayList<>();
											List<String> userList = new ArrayList<>();
											List<String> positionList = new ArrayList<>();
											List<String> roleList = new ArrayList<>();
											List<DesignerShapeRelationModel> relationModels = DesignerShapeRelationCache.getListByAttrId(uuid, shapeId, key);
											for(DesignerShapeRelationModel model : relationModels){
												if("00000000-0000-0000-0000-000000000000".equals(model.getRelationFileId()) && "00000000-0000-0000-0000-000000000000".equals(model.getRelationShapeId())){
													JSONObject object = JSONObject.parseObject(model.getRelationShapeText());
													if(scope.contains("department") && "department".equals(object.getString("type"))){
														DepartmentModel dept = SDK.getORGAPI().getDepartmentById(object.getString("id"));
														if(dept != null && !filter.contains(dept.getId())){
															deptList.add(dept.getName());
														}
													}
													if(scope.contains("user") && "user".equals(object.getString("type"))){
														UserModel user = SDK.getORGAPI().getUser(object.getString("id"));
														if(user != null && !filter.contains(user.getUID())){
															userList.add(user.getUserName());
														}
													}
													if(scope.contains("position") && "position".equals(object.getString("type"))){
														RoleModel roleModel = SDK.getORGAPI().getRoleById(object.getString("id"));
														if(roleModel != null && !filter.contains(roleModel.getId())){
															positionList.add(roleModel.getName());
														}
													}
													if(scope.contains("role") && "role".equals(object.getString("type"))){
														RoleModel roleModel = SDK.getORGAPI().getRoleById(object.getString("id"));
														if(roleModel != null && !filter.contains(roleModel.getId())){
															roleList.add(roleModel.getName());
														}
													}
												}
											}
											// Each kind is sorted separately, and the groups are
											// joined in the order departments, users, positions,
											// roles. Example: users [Y, X] and department [D] give
											// D|X|Y.
											Collections.sort(deptList);
											Collections.sort(userList);
											Collections.sort(positionList);
											Collections.sort(roleList);
											textList.addAll(deptList);
											textList.addAll(userList);
											textList.addAll(positionList);
											textList.addAll(roleList);
											value = StringUtils.join(textList, "|");
										}else if(attr1.containsKey("attributesJsonArray")){
											JSONArray attributesJsonArray = attr1.getJSONArray("attributesJsonArray");
											for (int j = 0; j < attributesJsonArray.size(); j++) {
												JSONObject object = attributesJsonArray.getJSONObject(j);
												if (object == null || "null".equals(object.toString())) {
													continue;
												}
												if (object.getString("id").equals(key)) {
													value = object.getString("value");
													break;
												}
											}
										}
									}
								}else if("text".equals(showType)){
									// Text configs show their configured content as the value.
									value = cfgContent;
								}else if("icon".equals(showType)){
									// For icons the content goes into the output's "icon" field;
									// "iconCavCode" stays empty.
									icon = iconContent == null ? "" : iconContent;
									valueObj.put("icon", icon);
									valueObj.put("iconCavCode", "");
								}
								// verity is written out as vertical, and both positions are
								// lower-cased. A showType of attribute is written as attr.
								valueObj.put("horizontal", horizontal.toLowerCase());
								valueObj.put("vertical", verity.toLowerCase());
								valueObj.put("showName", isShowAttrName);
								valueObj.put("value", value);
								valueObj.put("type", "string");
								valueObj.put("name", name);
								valueObj.put("showType", "attribute".equals(showType) ? "attr" : showType);
								configValueArr.add(valueObj);
							}
							// The computed list replaces dataShowConfig.value. The edit is made in
							// place on elements, so the returned string reflects it.
							dataShowConfigObj.put("value", configValueArr);
							break;
						}
					}
				}
			}
		}
		return definition.toString();
	}
}
