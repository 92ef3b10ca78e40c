// Stand-in for the platform: a data window (DW) model, read from a <dw> of the app's engine.xml.
package com.evvalio.bpms.dw.design.model;

import com.evvalio.bpms.dw.design.model.awsdw.DataViewModel;
import com.evvalio.bpms.dw.design.model.awsdw.TitleModel;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.util.ArrayList;
import java.util.List;

public class DWModel {
    private final String id;
    private final TitleModel title;
    private final String categoryName;
    private final int dwType;
    private final List<DataViewModel> dataView = new ArrayList<>();
    private final String processGroupId;
    /** the <listener type="beforeLoad"> class (a DataWindowBeforeLoadEventInterface), or null */
    private String beforeLoadListener;

    public DWModel(Element e) {
        id = e.getAttribute("id");
        title = new TitleModel(e.getAttribute("title"));
        categoryName = e.getAttribute("category");
        processGroupId = e.hasAttribute("processGroupId") ? e.getAttribute("processGroupId") : id;
        dwType = e.hasAttribute("type") ? Integer.parseInt(e.getAttribute("type")) : 0;
        NodeList listeners = e.getElementsByTagName("listener");
        for (int i = 0; i < listeners.getLength(); i++) {
            if ("beforeLoad".equals(((Element) listeners.item(i)).getAttribute("type"))) {
                beforeLoadListener = listeners.item(i).getTextContent().trim();
            }
        }
        NodeList views = e.getElementsByTagName("dataView");
        for (int i = 0; i < views.getLength(); i++) {
            dataView.add(new DataViewModel((Element) views.item(i)));
        }
    }

    public String getBeforeLoadListener() {
        return beforeLoadListener;
    }

    public String getId() {
        return id;
    }

    public TitleModel getTitle() {
        return title;
    }

    public String getCategoryName() {
        return categoryName;
    }

    /** 0 data window, 2 report */
    public int getDwType() {
        return dwType;
    }

    public List<DataViewModel> getDataView() {
        return dataView;
    }

    /** the process group the DW belongs to (its processGroupId attribute, else the DW's id) */
    public String getProcessGroupId() {
        return processGroupId;
    }

    public String getProcessGroupName() {
        return title.getLabel();
    }

    /** the DW's administrators: the system administrators */
    public boolean isAdministrator(String uid) {
        return com.evvalio.sdk.local.SDK.getPermAPI().isSystemAdministrator(uid);
    }

    public String getAppId() {
        for (com.evvalio.apps.resource.AppContext app : com.evvalio.host.HostRegistry.getApps()) {
            if (com.evvalio.bpms.dw.design.cache.DWCache.getInstance().getListByApp(app.getId()).containsKey(id)) {
                return app.getId();
            }
        }
        return null;
    }
}
