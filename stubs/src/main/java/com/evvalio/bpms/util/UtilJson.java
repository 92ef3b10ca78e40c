// Stand-in for the platform: lenient reads of a JSON object.
package com.evvalio.bpms.util;

import com.alibaba.fastjson.JSONObject;

public class UtilJson {
    /** the value as text, "" when missing */
    public static String optString(JSONObject jo, String key) {
        return optString(jo, key, "");
    }

    public static String optString(JSONObject jo, String key, String defaultValue) {
        Object v = jo == null ? null : jo.get(key);
        return v == null ? defaultValue : v.toString();
    }
}
