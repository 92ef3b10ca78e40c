// Stand-in for the platform: the context that the form engine stand-in hands to a form's listeners; it
// keeps the event's parameters and the form policies that the listeners set.
package com.evvalio.bpms.form.engine;

import com.evvalio.bpms.bpmn.engine.core.delegate.TaskBehaviorContext;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.ProcessInstance;
import com.evvalio.bpms.server.UserContext;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FormContext implements TaskBehaviorContext {
    /** the field name of a policy that applies to the whole form */
    public static final String WHOLE_FORM = "*";
    private final UserContext userContext;
    private final ProcessInstance processInstance;
    private final Map<String, Object> parameters = new HashMap<>();
    private final Map<String, Set<String>> policies = new HashMap<>();
    private final Map<String, List<String>> gridColumns = new HashMap<>();
    private final Map<String, String> titles = new HashMap<>();

    public FormContext(UserContext userContext, ProcessInstance processInstance) {
        this.userContext = userContext;
        this.processInstance = processInstance;
    }

    public ProcessInstance getProcessInstance() {
        return processInstance;
    }

    public UserContext getUserContext() {
        return userContext;
    }

    public Object getParameter(String name) {
        return parameters.get(name);
    }

    public String getParameterOfString(String name) {
        Object v = parameters.get(name);
        return v == null ? null : v.toString();
    }

    @SuppressWarnings("unchecked")
    public Map<String, Object> getParameterOfMap(String name) {
        return (Map<String, Object>) parameters.get(name);
    }

    public void setParameter(String name, Object value) {
        parameters.put(name, value);
    }

    public void addFormReadOnlyPolicy(String boName) {
        policy("formReadOnly", boName).add(WHOLE_FORM);
    }

    public void addFormReadOnlyPolicy(String boName, String fieldName) {
        policy("formReadOnly", boName).add(fieldName);
    }

    public void addFormHiddenPolicy(String boName, String fieldName) {
        policy("formHidden", boName).add(fieldName);
    }

    public void addFormNotNullPolicy(String boName, String fieldName) {
        policy("formNotNull", boName).add(fieldName);
    }

    public void addGridHiddenPolicy(String boName, String fieldName) {
        policy("gridHidden", boName).add(fieldName);
    }

    public void addGridColumnPolicy(String boName, List<String> fieldNames) {
        gridColumns.put(boName, fieldNames);
    }

    public void setFieldTitlePolicy(String boName, String fieldName, String title) {
        titles.put(boName + "." + fieldName, title);
    }

    /** the fields of a policy (formReadOnly, formHidden, formNotNull, gridHidden) on the BO */
    public Set<String> getPolicy(String kind, String boName) {
        return Collections.unmodifiableSet(policy(kind, boName));
    }

    /** the grid's columns that a listener set, or null */
    public List<String> getGridColumns(String boName) {
        return gridColumns.get(boName);
    }

    /** the title that a listener set, or null */
    public String getTitle(String boName, String fieldName) {
        return titles.get(boName + "." + fieldName);
    }

    private Set<String> policy(String kind, String boName) {
        return policies.computeIfAbsent(kind + ":" + boName, k -> new HashSet<>());
    }

    private com.evvalio.bpms.bpmn.engine.model.run.delegate.TaskInstance taskInstance;

    /** the task of a task event (set, or the event's $TASKINST) or of the opened task form, else null */
    public com.evvalio.bpms.bpmn.engine.model.run.delegate.TaskInstance getTaskInstance() {
        Object t = taskInstance != null ? taskInstance : parameters.get("$TASKINST");
        return t instanceof com.evvalio.bpms.bpmn.engine.model.run.delegate.TaskInstance ? (com.evvalio.bpms.bpmn.engine.model.run.delegate.TaskInstance) t : null;
    }

    public void setTaskInstance(com.evvalio.bpms.bpmn.engine.model.run.delegate.TaskInstance taskInstance) {
        this.taskInstance = taskInstance;
    }
}
