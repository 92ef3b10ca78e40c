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

    /** the value that the form shows for the record (the field's value by default) */
    public Object getDisplayVal() {
        return context.getValue();
    }

    public Object getUIExtends() {
        return new JSONObject();
    }

    public JSONObject getUIDesignerJSON(UIContext context) {
        return new JSONObject();
    }

    public JSONObject getConfigJson(BOItemModel boItemModel, UIContext context) {
        return new JSONObject();
    }

    /** the component's field in the form */
    public String getUI(UIContext context, boolean readonly) {
        return "";
    }

    public String getCustomUIJoinScript(UIContext context) {
        return "";
    }

    public String getInitScript(UIContext context, boolean readonly) {
        return "";
    }

    public String getValidateScript(UIContext context, boolean readonly) {
        return "";
    }

    public String getGridDisplayHtmlValue(UIContext context, boolean readonly, String eventStart, String eventEnd) {
        return "";
    }

    public String getEditGridUIEditorFn(UIContext context, boolean readonly) {
        return "";
    }

    public String getEditGridUIRenderFn(UIContext context, boolean readonly) {
        return "";
    }

    public String getEditGridUIGetEditCellDataFn(UIContext context, boolean readonly) {
        return "";
    }

    /** the hidden input that keeps the field's value in the form */
    public String getHiddenUI(UIContext context) {
        Object v = context.getValue();
        String name = context.getBoItemModel() == null ? "" : context.getBoItemModel().getName();
        return "<input type=\"hidden\" id=\"" + name + "\" name=\"" + name + "\" value=\""
                + com.evvalio.bpms.util.Html.encodeForHTMLAttribute(v == null ? "" : v.toString()) + "\"/>";
    }
}
