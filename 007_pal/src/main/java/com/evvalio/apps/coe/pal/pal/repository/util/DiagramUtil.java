/*
 * Grows a diagram's page so it covers every non-linker shape. getMaxPositionXY finds the largest x
 * and y among the shapes, and setDiagramHeightWidth adds a 150 margin and keeps the larger of each
 * page dimension and that bound.
 */
package com.evvalio.apps.coe.pal.pal.repository.util;

import com.alibaba.fastjson.JSONObject;

import java.util.Iterator;

public class DiagramUtil {
	public static void setDiagramHeightWidth(JSONObject definition, JSONObject elements) {

		JSONObject json = getMaxPositionXY(elements);

		// 最右边节点的x坐标
		int maxX = json.getInteger("maxX") + 150;
		// 最底边节点的y坐标
		int maxY = json.getInteger("maxY") + 150;
		
		JSONObject page = definition.getJSONObject("page");
		int width = page.getInteger("width");
		int height = page.getInteger("height");
		
		// The page only grows: for example, width 800 with maxX 900 gives 1050.
		page.put("width", width > maxX ? width : maxX);
		page.put("height", height > maxY ? height : maxY);
		
		definition.put("page", page);
	}

	public static JSONObject getMaxPositionXY(JSONObject elements) {
		// With no non-linker shapes both stay -99999, so a non-negative page size is kept.
		int maxX = -99999;
		int maxY = -99999;

		Iterator<String> it = elements.keySet().iterator();
		while(it.hasNext()){
			String key = it.next();
			JSONObject shape = elements.getJSONObject(key);
			
			// 判断shape是否为连线，连线不参与计算
			String shapeName = shape.getString("name");
			if ("linker".equals(shapeName)) {
				continue;
			}
			
			JSONObject props = shape.getJSONObject("props");
			// Each shape needs integer x and y; a missing one unboxes null and throws.
			int x = props.getInteger("x");
			int y = props.getInteger("y");

			maxX = maxX < x ? x : maxX;
			maxY = maxY < y ? y : maxY;
		}

		JSONObject json = new JSONObject();
		json.put("maxX", maxX);
		json.put("maxY", maxY);
		return json;
	}
}
