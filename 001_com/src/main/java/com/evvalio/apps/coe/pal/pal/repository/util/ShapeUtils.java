/*
 * Finds one shape definition by name among the designer's shapes for a process method, returning
 * the first match or null. For method ids containing bpmn, only names in the fixed list from
 * bpmnShapeScope can match.
 */
package com.evvalio.apps.coe.pal.pal.repository.util;

import com.evvalio.apps.coe.pal.pal.repository.designer.util.CoeDesignerUtil;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class ShapeUtils {

	/**
	 * 图形范围
	 */
	private static List<String> bpmnShapeScope() {
		// Entries must equal definition names exactly, character for character.
		List<String> list = new ArrayList<String>();
		list.add("startEvent");
		list.add("messageStartEvent");
		list.add("timerStartEvent");
		list.add("signalStartEvent");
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

		list.add("endEvent");
		list.add("terminateEndEvent");
		list.add("messageEndEvent");
		list.add("signalEndEvent");
		list.add("errorEndEvent");

		list.add("callActivityCallingProcess");
		list.add("group");

		return list;
	}

	/**
	 * @param methodId 过程组件ID (如：BPMN 2.0 或 VDML 2.0等)
	 * @param shapeName 形状名称，如：startEvent为开始事件,userTask为用户活动
	 * @description 根据形状名称，查询形状定义
	 */
	public static JSONObject getProcessShapeDefinitionByName(String methodId, String shapeName) {
		JSONArray shapes = CoeDesignerUtil.getShapeDefinition(methodId);
		for (Object shape : shapes) {
			JSONObject shapeObj = (JSONObject) shape;
			if (shapeObj.containsKey("name")) {
				String name = shapeObj.getString("name");
				// A case-sensitive substring test, so a methodId without lowercase bpmn skips the
				// list and any name can match.
				if (methodId.contains("bpmn")) {
					List<String> list = bpmnShapeScope();
					// For example, shapeName userTask matches when defined, while a defined name
					// missing from the list is passed over.
					if (list.contains(shapeObj.getString("name")) && name.equals(shapeName))
						return shapeObj;
				} else {
					if (name.equals(shapeName))
						return shapeObj;
				}

			}
		}
		// Also reached when shapes is empty or no entry has a name key.
		return null;
	}
}
