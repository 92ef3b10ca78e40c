// Stand-in for the platform: JSON text to objects.
package com.evvalio.bpms.util;

import com.alibaba.fastjson.JSONArray;

public class UtilSerialize {

    public static JSONArray parseArray(String json) {
        return JSONArray.parseArray(json);
    }

    public static com.alibaba.fastjson.JSONObject parseObject(String json) {
        return com.alibaba.fastjson.JSONObject.parseObject(json);
    }
}
