// Stand-in for the platform: the base of a form UI component.
package com.evvalio.bpms.ui.base;

import com.alibaba.fastjson.JSONObject;
import com.evvalio.bpms.bo.design.model.BOItemModel;

public abstract class AbstractUIComponent {
    private final UIContext context;

    public AbstractUIComponent(UIContext context) {
        this.context = context;
    }

    public UIContext getContext() {
        return context;
    }

    public boolean isSupportedVUE() {
        return false;
    }

    public abstract Object getDisplayVal();

    public Object getUIExtends() {
        return new JSONObject();
    }

    public JSONObject getUIDesignerJSON(UIContext context) {
        return new JSONObject();
    }

    public JSONObject getConfigJson(BOItemModel boItemModel, UIContext context) {
        return new JSONObject();
    }
}
