// Stand-in for the platform: the BPMN modeler's error answer {"result":"error","msg":...,"list":[...]}.
package com.evvalio.bpms.bpmn.modeler.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public class BPMNErrorUtil {
    public static String getErrorJSON(Exception e) {
        JSONObject json = new JSONObject();
        json.put("result", "error");
        json.put("msg", e.getMessage());
        JSONArray list = new JSONArray();
        list.add(e.getMessage());
        json.put("list", list);
        return json.toJSONString();
    }
}
