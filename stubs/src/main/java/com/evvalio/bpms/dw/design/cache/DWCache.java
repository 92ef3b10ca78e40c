// Stand-in for the platform: the DW models, read from the <dw>s of each app's engine.xml.
package com.evvalio.bpms.dw.design.cache;

import com.evvalio.bpms.dw.design.model.DWModel;
import com.evvalio.bpms.form.engine.FormEngine;
import org.w3c.dom.Element;

import java.util.LinkedHashMap;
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

    /** the app's DW models of that category */
    public java.util.List<DWModel> getListByAppAndCategoryName(String appId, String categoryName) {
        java.util.List<DWModel> l = new java.util.ArrayList<>();
        for (DWModel dw : getListByApp(appId).values()) {
            if (dw.getCategoryName().equals(categoryName)) {
                l.add(dw);
            }
        }
        return l;
    }
}
