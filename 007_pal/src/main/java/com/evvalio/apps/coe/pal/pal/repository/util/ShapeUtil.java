/*
 * Looks up process-designer methods, their shapes and their shape attributes, and returns them as
 * lists, sets or JSON. Installed-app states filter the "process" method list, and each method's
 * shape definitions come from CoeDesignerUtil. For methods whose id contains "bpmn", only shape
 * names on a fixed whitelist are used. Attribute lookups go through CoeDesignerShapeAPIManager. An
 * attribute applies to a shape when its scope contains "*" or the shape name. The title-based
 * methods first map a title to a shape name with getProcessShapeName.
 */
package com.evvalio.apps.coe.pal.pal.repository.util;

import com.evvalio.apps.coe.pal.pal.method.PALMethodManager;
import com.evvalio.apps.coe.pal.pal.method.model.PALMethodAttributeModel;
import com.evvalio.apps.coe.pal.pal.method.model.PALMethodModel;
import com.evvalio.apps.coe.pal.pal.repository.designer.CoeDesignerShapeAPIManager;
import com.evvalio.apps.coe.pal.pal.repository.designer.util.CoeDesignerUtil;
import com.evvalio.apps.lifecycle.api.AppsAPIManager;
import com.evvalio.apps.resource.AppContext;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ShapeUtil {

	
	/**
	 * Whitelist of BPMN shape names that "bpmn" methods may use; a new list is built on every
	 * call, including once per shape inside the loops below.
	 */
	private static List<String> bpmnShapeScope(){
		
		List<String> result = new ArrayList<String>();
		// 开始-结束
		result.add("startEvent");
		result.add("messageStartEvent");
		result.add("timerStartEvent");
		result.add("signalStartEvent");
		// 用户任务
		result.add("userTask");
		result.add("serviceTask");
		result.add("manualTask");
		result.add("scriptTask");
		// 网关
		result.add("inclusiveGateway");
		result.add("complexGateway");
		result.add("eventBasedGateway");
		result.add("parallelGateway");
		result.add("exclusiveGateway");
		// 事件
		result.add("timerIntermediateCatchEvent");
		result.add("messageIntermediateCatchEvent");
		result.add("signalIntermediateCatchEvent");
		result.add("messageIntermediateThrowingEvent");
		result.add("signalIntermediateThrowingEvent");
		result.add("messageBoundaryInterrputingEvent");
		result.add("signalBoundaryInterrputingEvent");
		result.add("errorBoundaryInterrputingEvent");
		result.add("endEvent");
		result.add("terminateEndEvent");
		result.add("messageEndEvent");
		result.add("signalEndEvent");
		result.add("errorEndEvent");
		result.add("callActivityCallingProcess");
		result.add("group");
		return result;
	}
	
	/**
	 *  业务流程环类别  流程设计器方法
	 * @return
	 */
	public static List<String> getProcessCategoryCategoryMehtodList(){
		// Returns the ids of the "process" methods, leaving out those whose method app is
		// installed but in one of the listed non-running states.
		List<String> list = new ArrayList<String>();
		List<PALMethodModel> methodModels = PALMethodManager.getInstance().getPALMethodModelListByMethod("process");
		
		// 支持自动过滤暂停的 流程方法
		List<AppContext> listApps = AppsAPIManager.getInstance().getInstalledApps();
		int size = listApps.size();
		// Installed app id to runtime state, used to look up each method's app.
		Map<String, String> map1 = new HashMap<String,String>();
		
		for (int i = 0; i < size; i++) {
			map1.put(listApps.get(i).getId(), listApps.get(i).getRuntimeState());
		}
		
		int methodSize= methodModels.size();
		String methodId;
		PALMethodModel palMethodModel;
		for(int i=0;i<methodSize;i++){
			palMethodModel = methodModels.get(i);
			methodId = palMethodModel.getId();
			// A method app id is formed by appending the method id, so "x" maps to
			// "com.evvalio.apps.coe.method.x". Methods with no installed app are kept.
			if(map1.containsKey("com.evvalio.apps.coe.method."+methodId)){
				// methodId now holds the app's runtime state; the id added to the list is read
				// again from the model, so this reuse does not change the result.
				methodId = map1.get("com.evvalio.apps.coe.method."+methodId);
				// Any state not named here keeps the method, as does a method with no installed
				// app.
				if(methodId.equals("STOPPED")
						||methodId.equals("FAILED")
						||methodId.equals("READY")
						||methodId.equals("STARTING")
						||methodId.equals("STOPPING")
						||methodId.equals("UNINSTALLED")
						||methodId.equals("UNINSTALLING")
						||methodId.equals("FAILED")
						){
					continue;
				}
				
			}
			list.add(palMethodModel.getId());
		}
		return list;
	}
	
	/**
	 *  业务流程环类别  流程设计器方法 -> 形状列表
	 * @return
	 */
	public static Map<String, List<String>> getProcessShapeTitles(){
		
		// Maps each active process method id to its shape titles, filtered the same way as
		// getProcessShapeTypeList.
		Map<String, List<String>> result = new HashMap<String, List<String>>();
		List<String> methods = getProcessCategoryCategoryMehtodList();
		List<String> list;
		JSONObject shapesObj = null;
		for(String methodId:methods){
			list = new ArrayList<String>();
			JSONArray shapes = CoeDesignerUtil.getShapeDefinition(methodId);
			for(Object obj:shapes){
				shapesObj = (JSONObject) obj;
				// Shapes without a title are never listed. For a "bpmn" method, a titled shape is
				// also dropped unless its name is on the whitelist.
				if(shapesObj.containsKey("title")){
					if(methodId.contains("bpmn")){
						if(bpmnShapeScope().contains(shapesObj.getString("name"))){
							list.add(shapesObj.getString("title"));
						}
					}else{
						list.add(shapesObj.getString("title"));
					}
				}				
			}
			result.put(methodId, list);
		}
		return result;
	}
	
	/**
	 *  业务流程环类别  流程设计器方法 -> 形状
	 * @param methodId  方法名称
	 * @return
	 */
	public static List<String> getProcessShapeTypeList(String methodId){

		// Titles of the method's titled shapes in definition order; "bpmn" methods keep only
		// whitelisted names.
		List<String> result = new ArrayList<String>();
		JSONArray shapes = CoeDesignerUtil.getShapeDefinition(methodId);
		
		JSONObject shapesObj = null;
		for(Object obj:shapes){
			shapesObj = (JSONObject) obj;
			if(shapesObj.containsKey("title")){
				if(methodId.contains("bpmn")){
					if(bpmnShapeScope().contains(shapesObj.getString("name"))){
						result.add(shapesObj.getString("title"));
					}
				}else{
					result.add(shapesObj.getString("title"));
				}
			}				
		}
		
		return result;
	}
	
	
	/**
	 *  业务流程环类别  流程设计器方法 -> 形状
	 * @param methodId  方法名称
	 * @return
	 */
	public static JSONArray getProcessShapeTypeArr(String methodId){

		// Same titles and filter as getProcessShapeTypeList, returned as a JSON array.
		JSONArray result = new JSONArray();
		JSONArray shapes = CoeDesignerUtil.getShapeDefinition(methodId);
		
		JSONObject shapesObj = null;
		for(Object obj:shapes){
			shapesObj = (JSONObject) obj;
			if(shapesObj.containsKey("title")){
				if(methodId.contains("bpmn")){
					if(bpmnShapeScope().contains(shapesObj.getString("name"))){
						result.add(shapesObj.getString("title"));
					}
				}else{
					result.add(shapesObj.getString("title"));
				}
			}				
		}
		
		return result;
	}
	
	/**
	 *  业务流程环类别  流程设计器方法 -> 方法属性集合
	 * @param wsId
	 * @param methodId
	 * @return
	 */
	public static Set<String> getProcessMethodAttrNames(String wsId, String methodId){
		// The set collapses attributes that share a new title, so the result can hold fewer
		// entries than the attribute list.
		Set<String> result = new HashSet<String>();
		List<PALMethodAttributeModel> attributeModelList =CoeDesignerShapeAPIManager.getInstance().getAllValidShapeAttributeModels(wsId, methodId); 
		for(PALMethodAttributeModel attributeModel:attributeModelList){
			result.add(attributeModel.getNewTitle());
		}
		return result;
	}
	
	/**
	 *  业务流程环类别  流程设计器方法 -> 形状名称
	 * @param methodId  方法
	 * @param shapeTitle 形状名称
	 * @return
	 */
	public static String getProcessShapeName(String methodId,String shapeTitle){
		
		// Returns the name of the first titled shape whose title equals shapeTitle, or null when
		// none matches. For "bpmn" methods, a match whose name is off the whitelist is skipped.
		JSONArray shapes = CoeDesignerUtil.getShapeDefinition(methodId);		
		JSONObject shapesObj = null;
		for(Object obj:shapes){
			shapesObj = (JSONObject) obj;
			if(shapesObj.containsKey("title")){
				if(methodId.contains("bpmn")){
					if(bpmnShapeScope().contains(shapesObj.getString("name"))){
						if(shapesObj.getString("title").equals(shapeTitle)){
							return shapesObj.getString("name");
						}
					}
				}else{
					if(shapesObj.getString("title").equals(shapeTitle)){
						return shapesObj.getString("name");
					}
				}
			}				
		}	
		return null;
	}
	
	/**
	 * 获取flowDesign形状列表的配置
	 * @param methodId
	 * @param shapeTitle
	 * @return
	 */
	public static JSONObject getProcessShapeDefinition(String methodId,String shapeTitle){
		
		// Same search as getProcessShapeName, but returns the matching shape object taken from the
		// definition array instead of its name.
		JSONArray shapes = CoeDesignerUtil.getShapeDefinition(methodId);	
		JSONObject shapesObj = null;
		for(Object obj:shapes){
			shapesObj = (JSONObject) obj;
			if(shapesObj.containsKey("title")){
				if(methodId.contains("bpmn")){
					if(bpmnShapeScope().contains(shapesObj.getString("name"))){
						if(shapesObj.getString("title").equals(shapeTitle)){
							return shapesObj;
						}
					}
				}else{
					if(shapesObj.getString("title").equals(shapeTitle)){
						return shapesObj;
					}
				}
			}				
		}	
		return null;
	
	}
	//按形状name获取形状定义
	public static JSONObject getProcessShapeDefinitionByName(String methodId,String shapeName){
		
		// Matches on name instead of title, so shapes without a title can also be found; "bpmn"
		// methods still accept only whitelisted names.
		JSONArray shapes = CoeDesignerUtil.getShapeDefinition(methodId);	
		JSONObject shapesObj = null;
		for(Object obj:shapes){
			shapesObj = (JSONObject) obj;
			if(shapesObj.containsKey("name")){
				String name = shapesObj.getString("name");
				if(methodId.contains("bpmn")){
					if(bpmnShapeScope().contains(shapesObj.getString("name"))){
						if(name.equals(shapeName)){
							return shapesObj;
						}
					}
				}else{
					if(name.equals(shapeName)){
						return shapesObj;
					}
				}
			}				
		}	
		return null;
	
	}
	
	
	/**
	 * 获取某形状已使用的方法属性
	 * @param wsId
	 * @param methodRoot
	 * @param methodId
	 * @param shapeName
	 * @return
	 */
	public static JSONObject getProcessUseShapeMethodAttrByShapeName(String wsId, String methodRoot, String methodId,String shapeName){
		
		JSONObject result = new JSONObject();
		// The attributes come from the manager's valid-and-used query for this shape, not from the
		// full valid list used further down.
		List<PALMethodAttributeModel> attributeModelList =CoeDesignerShapeAPIManager.getInstance().getValidAndUseAttributeModels(wsId, methodRoot, shapeName, methodId); 
		for(PALMethodAttributeModel attributeModel:attributeModelList){
			String scope = attributeModel.getScope();
			// The scope test is a substring test. For example, scope "userTask,serviceTask"
			// matches shape name "userTask", and any scope that contains "*" matches every shape.
			if(scope.contains("*")||"*".equals(scope) || scope.contains(shapeName)){
				
				JSONObject obj = new JSONObject();
				obj.put("readonly", attributeModel.getReadonly());
				obj.put("id", attributeModel.getKey());
				obj.put("key", attributeModel.getKey());
				obj.put("scope", attributeModel.getScope());
				obj.put("name", attributeModel.getTitle());
				obj.put("title", attributeModel.getNewTitle());
				obj.put("type", attributeModel.getType());
				obj.put("ref", attributeModel.getRef());
				obj.put("groupPath", attributeModel.getGroupPath());
				// Entries are keyed by attribute key, so a later attribute with the same key
				// replaces the earlier one.
				result.put(attributeModel.getKey(), obj);
			}
		}
		return result;
	}
	
	
	/**
	 * 获取某形状的方法属性
	 * @param wsId
	 * @param methodId
	 * @param shapeTitle  形状名称
	 * @return
	 */
	public static JSONObject getProcessShapeMethodAttr(String wsId, String methodId, String shapeTitle){
		
		// An unknown title gives no shape name and returns an empty object before any attributes
		// are loaded.
		JSONObject result = new JSONObject();
		String shapeName = ShapeUtil.getProcessShapeName(methodId, shapeTitle);
		if(shapeName==null){
			return result;
		}
		List<PALMethodAttributeModel> attributeModelList =CoeDesignerShapeAPIManager.getInstance().getAllValidShapeAttributeModels(wsId, methodId); 
		for(PALMethodAttributeModel attributeModel:attributeModelList){
			String scope = attributeModel.getScope();
			if(scope.contains("*")||"*".equals(scope) || scope.contains(shapeName)){
				
				JSONObject obj = new JSONObject();
				obj.put("readonly", attributeModel.getReadonly());
				obj.put("id", attributeModel.getKey());
				obj.put("key", attributeModel.getKey());
				obj.put("scope", attributeModel.getScope());
				obj.put("name", attributeModel.getTitle());
				obj.put("title", attributeModel.getNewTitle());
				obj.put("type", attributeModel.getType());
				obj.put("ref", attributeModel.getRef());
				obj.put("groupPath", attributeModel.getGroupPath());
				// Unlike the used-attribute lookup, entries here are keyed by the new title, so
				// attributes sharing a new title overwrite one another.
				result.put(attributeModel.getNewTitle(), obj);
			}
		}
		return result;
	}
	
	/**
	 * 按属性id获取方法属性
	 * @param wsId
	 * @param methodId
	 * @param attrId  属性id
	 * @return
	 */
	public static JSONObject getProcessShapeMethodAttrById(String wsId, String methodId, String attrId){
		
		// Fields of the attribute whose key equals attrId are written flat into one object, with
		// the group path also stored as "pid" and the value included. With no match the result is
		// empty; with several matches the last one's values remain.
		JSONObject result = new JSONObject();		
		List<PALMethodAttributeModel> attributeModelList =CoeDesignerShapeAPIManager.getInstance().getAllValidShapeAttributeModels(wsId, methodId); 
		for(PALMethodAttributeModel attributeModel:attributeModelList){
			if(attrId.equals(attributeModel.getKey())){		
				result.put("readonly", attributeModel.getReadonly());
				result.put("pid", attributeModel.getGroupPath());
				result.put("id", attributeModel.getKey());
				result.put("key", attributeModel.getKey());
				result.put("scope", attributeModel.getScope());
				result.put("name", attributeModel.getTitle());
				result.put("title", attributeModel.getNewTitle());
				result.put("type", attributeModel.getType());
				result.put("ref", attributeModel.getRef());
				result.put("value", attributeModel.getValue());
				result.put("groupPath", attributeModel.getGroupPath());
			}
		}
		return result;
	}
}
