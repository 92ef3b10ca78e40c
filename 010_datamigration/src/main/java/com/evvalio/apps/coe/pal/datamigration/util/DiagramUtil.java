/*
 * Grows a diagram page so every non-linker shape fits. getMaxPositionXY finds the largest x and y
 * among the shapes' props, and setDiagramHeightWidth adds a 150 margin and only ever enlarges the
 * page width and height.
 */
package com.evvalio.apps.coe.pal.datamigration.util;

import com.alibaba.fastjson.JSONObject;

import java.util.Iterator;

public class DiagramUtil {

    public static void setDiagramHeightWidth(JSONObject definition, JSONObject elements) {
        JSONObject maxHW = DiagramUtil.getMaxPositionXY(elements);
        // Only shape origins are read, not shape sizes, so the 150 margin is all the room given
        // past the furthest origin. Example: a largest x of 800 needs a width of 950, so a page
        // width of 1000 stays and 900 becomes 950.
        int maxX = maxHW.getInteger("maxX") + 150;
        int maxH = maxHW.getInteger("maxY") + 150;

        JSONObject page = definition.getJSONObject("page");
        int pageW = page.getInteger("width");
        int pageH = page.getInteger("height");
        page.put("width", pageW > maxX ? pageW : maxX);
        page.put("height", pageH > maxH ? pageH : maxH);
        definition.put("page", page);
    }

    public static JSONObject getMaxPositionXY(JSONObject elements) {
        // If there are no non-linker shapes, both values stay -99999, so the page size is left
        // unchanged.
        int maxX = -99999;
        int maxY = -99999;
        for (Iterator<String> it = elements.keySet().iterator(); it.hasNext(); ) {
            String key = it.next();
            JSONObject shape = elements.getJSONObject(key);
            String shapeName = shape.getString("name");
            if (!"linker".equals(shapeName)) {
                JSONObject props = shape.getJSONObject("props");
                int x = props.getInteger("x");
                int y = props.getInteger("y");
                maxX = maxX < x ? x : maxX;
                maxY = maxY < y ? y : maxY;
            }
        }
        JSONObject result = new JSONObject();
        result.put("maxX", maxX);
        result.put("maxY", maxY);
        return result;
    }
}
