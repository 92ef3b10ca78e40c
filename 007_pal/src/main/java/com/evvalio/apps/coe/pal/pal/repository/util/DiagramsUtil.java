/*
 * Grows a diagram's page so that it covers its shapes. The shape map is scanned for the largest x
 * and y of every shape except linkers, and a margin of 150 is added. The page width and height are
 * then raised to those values, but never lowered.
 */
package com.evvalio.apps.coe.pal.pal.repository.util;

import com.alibaba.fastjson.JSONObject;

import java.util.Iterator;

public class DiagramsUtil {
	
	// 设置diagram的长度和宽度
	public static void setDiagramHeightWidth(JSONObject excalidrawDiagramsDefinition,JSONObject excalidrawShapesDefinition){
		
		JSONObject maxHW = getMaxPositionXY(excalidrawShapesDefinition);
		// For example, with the furthest shape at x 900 and a page width of 1000, maxX is 1050 and
		// the width becomes 1050. With only linkers, -99999 plus 150 never beats the page size.
		int maxX = maxHW.getInteger("maxX")+150;
		int maxH = maxHW.getInteger("maxY")+150;
		JSONObject page = excalidrawDiagramsDefinition.getJSONObject("page");
		int pageW = page.getInteger("width");
		int pageH = page.getInteger("height");
		page.put("width", pageW>maxX?pageW:maxX);
		page.put("height", pageH>maxH?pageH:maxH);
		excalidrawDiagramsDefinition.put("page", page);
	}
	

	public static JSONObject getMaxPositionXY(JSONObject shapes){
		
		// Start far below any real coordinate so that the first non-linker shape's values replace
		// these.
		int maxX = -99999, maxY = -99999;
		for (Iterator<String> iterator = shapes.keySet().iterator(); iterator.hasNext();) {
			String key = iterator.next();
			JSONObject shape = shapes.getJSONObject(key);
			String shapeName = shape.getString("name");
			
			// Linkers are skipped, so only placed shapes with props x and y count toward the
			// extent.
			if (("linker").equals(shapeName)) {
				continue;
			}
			
			JSONObject props = shape.getJSONObject("props");
			int x = props.getInteger("x");
			int y = props.getInteger("y");
			
			maxX = maxX<x?x:maxX;
			maxY = maxY<y?y:maxY;
		}
		JSONObject obj = new JSONObject();
		obj.put("maxX", maxX);
		obj.put("maxY", maxY);	
		return obj;
	}
}
