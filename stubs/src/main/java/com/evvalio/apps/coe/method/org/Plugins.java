// Stand-in for the platform's org modelling method app (not in these files): registers the methods org.role and org.normal with the PAL, as the epc method app does.
package com.evvalio.apps.coe.method.org;

import com.evvalio.apps.listener.PluginListener;
import com.evvalio.apps.resource.AppContext;
import com.evvalio.apps.resource.plugin.profile.AWSPluginProfile;
import com.evvalio.apps.resource.plugin.profile.AppExtensionProfile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Plugins implements PluginListener {

    @Override
    public List<AWSPluginProfile> register(AppContext appContext) {
        List<AWSPluginProfile> list = new ArrayList<>();
        list.add(method("org.role", "角色建模方法"));
        list.add(method("org.normal", "组织建模方法"));
        return list;
    }

    private static AppExtensionProfile method(String methodId, String title) {
        Map<String, Object> params = new HashMap<>();
        params.put("title", title);
        params.put("icon", "");
        params.put("desc", title);
        params.put("methodId", methodId);
        params.put("deletedClass", "");
        return new AppExtensionProfile("PAL流程资产库->" + title, "aslp://com.evvalio.apps.coe.pal/registerMethodApp", params);
    }
}
