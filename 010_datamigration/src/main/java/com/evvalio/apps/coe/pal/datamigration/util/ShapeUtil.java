/*
 * Looks up shape definitions and shape attribute definitions for process modeling methods, and
 * returns them as titles, names, JSON objects or attribute maps. Each shape lookup fetches the
 * method's shape array through CoeDesignerUtil.getShapeDefinition and keeps only entries that have
 * a title (or a name, for the by-name lookup). When the method id contains "bpmn", it further
 * keeps only shapes whose name is in the fixed list from bpmnShapeScope. The attribute methods
 * read attribute models from CoeDesignerShapeAPIManager and copy selected fields into JSON.
 * getProcessShapeMethodAttr first resolves a title to a shape name through the same shape
 * filtering, and no state is kept between calls.
 */
package com.evvalio.apps.coe.pal.datamigration.util;

import com.evvalio.apps.coe.pal.pal.method.model.PALMethodAttributeModel;
import com.evvalio.apps.coe.pal.pal.repository.designer.CoeDesignerShapeAPIManager;
import com.evvalio.apps.coe.pal.pal.repository.designer.util.CoeDesignerUtil;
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
	 * Builds the allow-list of shape names used to filter definitions for method ids containing
	 * "bpmn"; a new list is built on every call, so each per-shape check in the loops below
	 * rebuilds it and scans it linearly.
	 */
	private static List<String> bpmnShapeScope(){
		List<String> list = new ArrayList<String>();
		//事件开始
		list.add("startEvent");
		list.add("messageStartEvent");
		list.add("timerStartEvent");
		list.add("signalStartEvent");
		//flow节点
		list.add("userTask");
		list.add("serviceTask");
		list.add("manualTask");
		list.add("scriptTask");
		list.add("inclusiveGateway");
		list.add("complexGateway");
		list.add("eventBasedGateway");
		list.add("parallelGateway");
		list.add("exclusiveGateway");
		list.add("timerIntermediateCatchEvent");
		list.add("messageIntermediateCatchEvent");
		list.add("signalIntermediateCatchEvent");
		list.add("messageIntermediateThrowingEvent");
		list.add("signalIntermediateThrowingEvent");
		list.add("messageBoundaryInterrputingEvent");
		list.add("signalBoundaryInterrputingEvent");	
		list.add("errorBoundaryInterrputingEvent");	
		//事件结束
		list.add("endEvent");
		list.add("terminateEndEvent");
		list.add("messageEndEvent");
		list.add("signalEndEvent");
		list.add("errorEndEvent");
		//flow节点
		list.add("callActivityCallingProcess");
		list.add("group");
		return list;
	}
	
	/**
	 * Maps every method id returned by ProcessUtil to the titles of its selectable shapes, in
	 * definition order, using the same title-and-allow-list filter as getProcessShapeTypeList; a
	 * method with no matching shape still gets an entry with an empty list.
	 */
	public static Map<String, List<String>> getProcessShapeTitles() {
		Map<String, List<String>> result = new HashMap<String, List<String>>();
		List<String> methods = ProcessUtil.getProcessCategoryCategoryMehtodList();
		for (String methodId : methods) {
			List<String> list = new ArrayList<String>();
			JSONArray shapes = CoeDesignerUtil.getShapeDefinition(methodId);
			for (Object shape : shapes) {
				JSONObject shapeObj = (JSONObject) shape;
				if (shapeObj.containsKey("title")) {
					if (methodId.contains("bpmn")) {
						if (bpmnShapeScope().contains(shapeObj.getString("name"))) 
							list.add(shapeObj.getString("title"));	
					} else
						list.add(shapeObj.getString("title"));
				}
			}
			result.put(methodId, list);
		}
		return result;
	}
	
	/**
	 * Returns the filtered shape titles of one method as a list; getProcessShapeTypeArr yields the
	 * same titles in the same order as a JSONArray.
	 */
	public static List<String> getProcessShapeTypeList(String methodId) {
		List<String> result = new ArrayList<String>();
		JSONArray shapes = CoeDesignerUtil.getShapeDefinition(methodId);
		for (Object shape : shapes) {
			JSONObject shapeObj = (JSONObject) shape;
			if (shapeObj.containsKey("title")) {
				if (methodId.contains("bpmn")) {
					if (bpmnShapeScope().contains(shapeObj.getString("name"))) 
						result.add(shapeObj.getString("title"));	
				} else
					result.add(shapeObj.getString("title"));
			}
		}
		return result;
	}
	
	public static JSONArray getProcessShapeTypeArr(String methodId) {
		JSONArray result = new JSONArray();
		JSONArray shapes = CoeDesignerUtil.getShapeDefinition(methodId);
		for (Object shape : shapes) {
			JSONObject shapeObj = (JSONObject) shape;
			if (shapeObj.containsKey("title")) {
				if (methodId.contains("bpmn")) {
					if (bpmnShapeScope().contains(shapeObj.getString("name"))) 
						result.add(shapeObj.getString("title"));	
				} else
					result.add(shapeObj.getString("title"));
			}
		}
		return result;
	}
	
	/**
	 * Collects the new titles of all valid attribute models of the method in the workspace;
	 * because the result is a set, attributes sharing a new title collapse to one entry and their
	 * order is not kept.
	 */
	public static Set<String> getProcessMethodAttrNames(String wsId, String methodId) {
		Set<String> result = new HashSet<String>();
		List<PALMethodAttributeModel> attributeModelList = CoeDesignerShapeAPIManager.getInstance().getAllValidShapeAttributeModels(wsId, methodId);
		for (PALMethodAttributeModel attributeModel : attributeModelList) {
			result.add(attributeModel.getNewTitle());
		}
		return result;
	}
	
	
	/**
	 * Reverse of the title lookup: scans the filtered shapes in definition order and returns the
	 * name of the first whose title equals shapeTitle, or null when none matches, including a bpmn
	 * shape that is outside the allow-list.
	 */
	public static String getProcessShapeName(String methodId, String shapeTitle) {
		JSONArray shapes = CoeDesignerUtil.getShapeDefinition(methodId);
		for (Object shape : shapes) {
			JSONObject shapeObj = (JSONObject) shape;
			if (shapeObj.containsKey("title")) {
				if (methodId.contains("bpmn")) {
					if (bpmnShapeScope().contains(shapeObj.getString("name"))){
						if (shapeObj.getString("title").equals(shapeTitle)) 
							return shapeObj.getString("name");		
					}	
				} else {
					if (shapeObj.getString("title").equals(shapeTitle)) 
						return shapeObj.getString("name");	
				}
			}
		}
		return null;
	}
	
	/**
	 * Same search as getProcessShapeName, but returns the whole definition object of the first
	 * title match, or null.
	 */
	public static JSONObject getProcessShapeDefinition(String methodId, String shapeTitle) {
		JSONArray shapes = CoeDesignerUtil.getShapeDefinition(methodId);
		for (Object shape : shapes) {
			JSONObject shapeObj = (JSONObject) shape;
			if (shapeObj.containsKey("title")) {
				if (methodId.contains("bpmn")) {
					if (bpmnShapeScope().contains(shapeObj.getString("name"))){
						if (shapeObj.getString("title").equals(shapeTitle)) 
							return shapeObj;		
					}	
				} else {
					if (shapeObj.getString("title").equals(shapeTitle)) 
						return shapeObj;	
				}
			}
		}
		return null;
	}
	
	/**
	 * Matches on the name key instead of the title, so it also finds shapes that have no title;
	 * for bpmn methods the name must still be on the allow-list, otherwise null is returned.
	 */
	public static JSONObject getProcessShapeDefinitionByName(String methodId, String shapeName) {
		JSONArray shapes = CoeDesignerUtil.getShapeDefinition(methodId);
		for (Object shape : shapes) {
			JSONObject shapeObj = (JSONObject) shape;
			if (shapeObj.containsKey("name")) {
				String name = shapeObj.getString("name");
				if (methodId.contains("bpmn")) {
					if (bpmnShapeScope().contains(shapeObj.getString("name"))){
						if (name.equals(shapeName)) 
							return shapeObj;		
					}	
				} else {
					if (name.equals(shapeName)) 
						return shapeObj;	
				}
			}
		}
		return null;
	}
  
	/**
	 * Builds attribute entries for one shape from the models CoeDesignerShapeAPIManager reports as
	 * valid and in use, keyed by attribute key, so a repeated key keeps the last model.
	 */
	public static JSONObject getProcessUseShapeMethodAttrByShapeName(String wsId, String shapeMethod, String methodId, String shapeName){
		JSONObject result = new JSONObject();
		List<PALMethodAttributeModel> attributeModelList = CoeDesignerShapeAPIManager.getInstance()
				.getValidAndUseAttributeModels(wsId, shapeMethod, shapeName, methodId);
		for (PALMethodAttributeModel attributeModel : attributeModelList) {
			String scope = attributeModel.getScope();
			// A scope containing "*" applies to every shape, which also covers a scope equal to
			// "*"; otherwise the scope string is tested by substring, so a scope
			// "userTask,serviceTask" matches shapeName "userTask".
			if (scope.contains("*") || "*".equals(scope)||scope.contains(shapeName)) {
				JSONObject obj = new JSONObject();
				obj.put("readonly", attributeModel.getReadonly());
				obj.put("id", attributeModel.getKey());
				obj.put("key", attributeModel.getKey());
				obj.put("scope", attributeModel.getScope());
				// name holds the model's title and title holds its new title.
				obj.put("name", attributeModel.getTitle());
				obj.put("title", attributeModel.getNewTitle());
				obj.put("type", attributeModel.getType());
				obj.put("ref", attributeModel.getRef());
				obj.put("groupPath", attributeModel.getGroupPath());
				result.put(attributeModel.getKey(), obj);
			}
		}
		
		return result;
	}
	
	/**
	 * Resolves the shape title to a name first, and returns an empty object when no filtered shape
	 * has that title; the scope test then matches as in getProcessUseShapeMethodAttrByShapeName.
	 */
	public static JSONObject getProcessShapeMethodAttr(String wsId, String methodId, String shapeTitle){
		JSONObject result = new JSONObject();
		
		String shapeName = getProcessShapeName(methodId, shapeTitle);
		
		if(shapeName == null) return result;

		List<PALMethodAttributeModel> attributeModelList = CoeDesignerShapeAPIManager.getInstance().getAllValidShapeAttributeModels(wsId, methodId);
		for (PALMethodAttributeModel attributeModel : attributeModelList) {
			String scope = attributeModel.getScope();
			if (scope.contains("*") || "*".equals(scope)||scope.contains(shapeName)) {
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
				// Entries are keyed by new title, not by key as in the by-shape-name method, so
				// two attributes sharing a new title leave only the later one.
				result.put(attributeModel.getNewTitle(), obj);
			}
		}
		return result;
	}
	
	/**
	 * Returns one attribute's fields, including its value and its group path also under pid, or an
	 * empty object when no valid attribute has key attrId; if several models share that key, the
	 * last one's fields remain.
	 */
	public static JSONObject getProcessShapeMethodAttrById(String wsId, String methodId, String attrId){
		JSONObject result = new JSONObject();
		
		List<PALMethodAttributeModel> attributeModelList = CoeDesignerShapeAPIManager.getInstance()
				.getAllValidShapeAttributeModels(wsId, methodId);
		for (PALMethodAttributeModel attributeModel : attributeModelList) {
			if (attrId.equals(attributeModel.getKey())) {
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
