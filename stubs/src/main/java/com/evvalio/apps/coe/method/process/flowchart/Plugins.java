// Stand-in for the platform's flowchart modelling method app: registers the method process.flowchart with the PAL, as the epc method app does.
package com.evvalio.apps.coe.method.process.flowchart;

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
        Map<String, Object> params = new HashMap<>();
        params.put("title", "流程图建模方法");
        params.put("icon", "");
        params.put("desc", "流程图建模方法");
        params.put("methodId", "process.flowchart");
        params.put("deletedClass", "");
        list.add(new AppExtensionProfile("PAL流程资产库->流程图建模方法", "aslp://com.evvalio.apps.coe.pal/registerMethodApp", params));
        return list;
    }
}
