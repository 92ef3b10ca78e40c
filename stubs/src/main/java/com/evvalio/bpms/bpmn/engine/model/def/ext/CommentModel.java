// Stand-in for the platform: an item of a user task's opinion menu.
package com.evvalio.bpms.bpmn.engine.model.def.ext;

public class CommentModel {
    private final String id;
    private final String actionName;
    private final boolean isDefault;

    public CommentModel(String id, String actionName, boolean isDefault) {
        this.id = id;
        this.actionName = actionName;
        this.isDefault = isDefault;
    }

    public String getId() {
        return id;
    }

    public String getActionName() {
        return actionName;
    }

    public boolean isDefault() {
        return isDefault;
    }

    public boolean isValidateForm() {
        return false;
    }
}
