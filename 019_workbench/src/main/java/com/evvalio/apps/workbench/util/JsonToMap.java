package com.evvalio.apps.workbench.util;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * 一层 JSON 对象转成 Map，值取其字符串形式（null 保持 null）
 */
public class JsonToMap {

	/**
	 * A null parse result gives an empty map. Nested objects and arrays are kept as their JSON
	 * text.
	 */
	public static Map<String, String> jsonToMap(String json) {
		Map<String, String> map = new HashMap<String, String>();
		JSONObject jo = JSONObject.parseObject(json);
		if (jo != null) {
			for (Map.Entry<String, Object> e : jo.entrySet()) {
				map.put(e.getKey(), e.getValue() == null ? null : e.getValue().toString());
			}
		}
		return map;
	}
}
