// Stand-in for the platform: what a form's UI component is rendered for (the record id and the user).
package com.evvalio.bpms.ui.base;

import com.evvalio.bpms.server.UserContext;

public class UIContext {
    private final UserContext userContext;
    private final String id;

    public UIContext(UserContext userContext, String id) {
        this.userContext = userContext;
        this.id = id;
    }

    public UserContext getUserContext() {
        return userContext;
    }

    /** the id of the form's record */
    public String getId() {
        return id;
    }

    private com.evvalio.bpms.bo.design.model.BOItemModel boItemModel;
    private com.evvalio.bpms.bpmn.engine.model.run.delegate.ProcessInstance processInstance;
    private String value;

    /** the field of the form (its BO, name and the component's setting), the form's process instance and the field's value */
    public UIContext(UserContext userContext, String id, com.evvalio.bpms.bo.design.model.BOItemModel boItemModel,
            com.evvalio.bpms.bpmn.engine.model.run.delegate.ProcessInstance processInstance, String value) {
        this(userContext, id);
        this.boItemModel = boItemModel;
        this.processInstance = processInstance;
        this.value = value;
    }

    public com.evvalio.bpms.bo.design.model.BOItemModel getBoItemModel() {
        return boItemModel;
    }

    public com.evvalio.bpms.bpmn.engine.model.run.delegate.ProcessInstance getProcessInstance() {
        return processInstance;
    }

    public String getValue() {
        return value;
    }
}
