// Stand-in for the platform: the display mode settings of a data view's parameters (a JSON text).
package com.evvalio.bpms.dw.design.util;

import com.alibaba.fastjson.JSONObject;

public class DataWindowUtil {

    public static JSONObject getModeConfig(String dataParams) {
        JSONObject o = dataParams == null || dataParams.isEmpty() ? null : JSONObject.parseObject(dataParams);
        return o == null || o.getJSONObject("modeConfig") == null ? new JSONObject() : o.getJSONObject("modeConfig");
    }
}
