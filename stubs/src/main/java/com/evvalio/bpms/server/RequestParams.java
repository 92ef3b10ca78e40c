// Stand-in for the platform: all parameters of the current request (the host binds it to a command's RequestParams parameter).
package com.evvalio.bpms.server;

import java.util.LinkedHashMap;
import java.util.Map;

public class RequestParams {
    private final Map<String, String> params;

    public RequestParams(Map<String, String> params) {
        this.params = new LinkedHashMap<>(params);
    }

    public String get(String name) {
        return params.get(name);
    }

    public String get(String name, String defaultValue) {
        return params.getOrDefault(name, defaultValue);
    }

    public int getInt(String name) {
        return Integer.parseInt(params.get(name).trim());
    }

    public int getInt(String name, int defaultValue) {
        String v = params.get(name);
        return v == null || v.trim().isEmpty() ? defaultValue : Integer.parseInt(v.trim());
    }

    public Map<String, String> asMap() {
        return params;
    }
}
