// Stand-in for the platform: the dashboards of the apps; no app ships one here.
package com.evvalio.bpms.dashboard.design.cache;

import com.evvalio.bpms.dashboard.design.model.DashboardModel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DashboardCache {
    private static final DashboardCache INSTANCE = new DashboardCache();

    public static DashboardCache getInstance() {
        return INSTANCE;
    }

    public Map<String, DashboardModel> getListByApp(String appId) {
        return new LinkedHashMap<>();
    }

    public List<DashboardModel> getListByCategoryName(String appId, String category) {
        return new ArrayList<>();
    }
}
