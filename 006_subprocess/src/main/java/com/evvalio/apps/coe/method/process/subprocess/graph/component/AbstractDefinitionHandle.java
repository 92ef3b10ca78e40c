/*
 * Wraps a parsed fastjson define object and reads or edits its sections, chiefly the elements map
 * keyed by shape id. Subclasses must assign define before any call; otherwise every accessor
 * throws NullPointerException. Edits change that object in place, so everyone holding the same
 * handle sees them.
 */
package com.evvalio.apps.coe.method.process.subprocess.graph.component;

import com.evvalio.apps.coe.method.process.subprocess.constant.ElementType;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.stream.Collectors;

/**
 * 模型数据定义(define)的读写：页面、流程属性、图元
 */
public abstract class AbstractDefinitionHandle {

    protected JSONObject define;

    public JSONObject getDefine() {
        return define;
    }

    public JSONObject getElements() {
        return define.getJSONObject("elements");
    }

    public JSONObject getPage() {
        return define.getJSONObject("page");
    }

    public JSONObject getProcessProperties() {
        return define.getJSONObject("processProperties");
    }

    public JSONObject getShapeByKey(String key) {
        // fastjson returns null for an absent key, so getShapeByProps on an unknown key then
        // throws NullPointerException.
        return getElements().getJSONObject(key);
    }

    /**
     * 图元的props(位置及宽高)
     */
    public JSONObject getShapeByProps(String key) {
        return getShapeByKey(key).getJSONObject("props");
    }

    /**
     * 图元类型：未标类型的(如设计器中手工画的)按连线或节点算作总图元素
     */
    public ElementType getElementTypeByKey(String key) {
        JSONObject shape = getShapeByKey(key);
        String elementType = shape.getString("elementType");
        // A missing or empty elementType falls back to the shape's name: "linker" gives
        // OUTER_LINKER, and anything else gives OUTER_NODE.
        if (elementType == null || elementType.isEmpty()) {
            return "linker".equals(shape.getString("name")) ? ElementType.OUTER_LINKER : ElementType.OUTER_NODE;
        }
        // valueOf throws IllegalArgumentException for any text that is not an ElementType constant
        // name.
        return ElementType.valueOf(elementType);
    }

    public void addEle(String key, JSONObject ele) {
        getElements().put(key, ele);
    }

    public void removeShape(String key) {
        getElements().remove(key);
    }

    public JSONArray getLinkers() {
        JSONObject elements = getElements();
        // Keeps elements whose name is "linker" and collects the shape objects themselves, not
        // their keys, into a new array.
        return elements.keySet().stream().filter(key -> "linker".equals(elements.getJSONObject(key).getString("name")))
                .map(elements::getJSONObject).collect(Collectors.toCollection(JSONArray::new));
    }
}
