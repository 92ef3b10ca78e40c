// Stand-in for the platform: the DW models, read from the <dw>s of each app's engine.xml.
package com.evvalio.bpms.dw.design.cache;

import com.evvalio.bpms.dw.design.model.DWModel;
import com.evvalio.bpms.form.engine.FormEngine;
import org.w3c.dom.Element;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DWCache {
    private static final DWCache INSTANCE = new DWCache();

    public static DWCache getInstance() {
        return INSTANCE;
    }

    /** the app's DW models by id */
    public Map<String, DWModel> getListByApp(String appId) {
        Map<String, DWModel> map = new LinkedHashMap<>();
        for (Element e : FormEngine.elements(appId, "dw")) {
            map.put(e.getAttribute("id"), new DWModel(e));
        }
        return map;
    }

    /** the DW model of that id in any app, or null */
    public DWModel getModel(String id) {
        for (com.evvalio.apps.resource.AppContext app : com.evvalio.host.HostRegistry.getApps()) {
            DWModel m = getListByApp(app.getId()).get(id);
            if (m != null) {
                return m;
            }
        }
        return null;
    }

    public List<DWModel> getListByAppAndCategoryName(String appId, String category) {
        List<DWModel> l = new java.util.ArrayList<>();
        for (DWModel m : getListByApp(appId).values()) {
            if (category != null && category.equals(m.getCategoryName())) {
                l.add(m);
            }
        }
        return l;
    }

    /** the running view of a DW: none is run here */
    public com.evvalio.bpms.dw.exec.component.DataWindow getAwsDwView(com.evvalio.bpms.server.UserContext me, String appId, String dwId) {
        return null;
    }
}
