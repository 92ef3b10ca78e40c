// Stand-in for the platform: the connection centre's connections by app and id; the host keeps them in memory.
package com.evvalio.bpms.cc.cache;

import com.evvalio.bpms.cc.model.CCModel;

import java.util.LinkedHashMap;
import java.util.Map;

public class CCCache {
    private static final CCCache INSTANCE = new CCCache();
    private final Map<String, Map<String, CCModel>> list = new LinkedHashMap<>();

    public static CCCache getInstance() {
        return INSTANCE;
    }

    /** app id to the app's connections by id */
    public synchronized Map<String, Map<String, CCModel>> getList() {
        return list;
    }

    public synchronized CCModel getModel(String id) {
        for (Map<String, CCModel> app : list.values()) {
            if (app.containsKey(id)) {
                return app.get(id);
            }
        }
        return null;
    }

    public synchronized void put(String appId, CCModel model) {
        list.computeIfAbsent(appId, k -> new LinkedHashMap<>()).put(model.getId(), model);
    }
}
