// Stand-in for the platform: a button of a form's toolbar and the listener it runs.
package com.evvalio.bpms.bpmn.engine.model.def.ext;

public class ButtonModel {
    private final String label;
    private final String listenerClass;

    public ButtonModel(String label, String listenerClass) {
        this.label = label;
        this.listenerClass = listenerClass;
    }

    public String getLabel() {
        return label;
    }

    public String getListenerClass() {
        return listenerClass;
    }
}
