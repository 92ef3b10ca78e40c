// Stand-in for the platform: the parameters of a link URL as JSON.
package com.evvalio.bpms.commons.security.basic.util;

import com.alibaba.fastjson.JSONObject;

public class PermUtil {

    public static JSONObject getUrlParams(String url) {
        JSONObject o = new JSONObject();
        if (url == null) {
            return o;
        }
        String q = url.contains("?") ? url.substring(url.indexOf('?') + 1) : url;
        for (String pair : q.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                o.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        return o;
    }
}
