// Stand-in for the platform: what a process/form listener is handed: the instance, the user, the
// parameters of the event ($BONAME, $BOID, $FORMDATA, $CONNECTION, $TAGS, ...) and the form policies it sets.
package com.evvalio.bpms.bpmn.engine.core.delegate;

import com.evvalio.bpms.bpmn.engine.model.run.delegate.ProcessInstance;
import com.evvalio.bpms.server.UserContext;

import java.util.List;
import java.util.Map;

public interface ProcessExecutionContext {
    ProcessInstance getProcessInstance();

    UserContext getUserContext();

    Object getParameter(String name);

    String getParameterOfString(String name);

    Map<String, Object> getParameterOfMap(String name);

    void setParameter(String name, Object value);

    /** the whole form of the BO read-only */
    void addFormReadOnlyPolicy(String boName);

    void addFormReadOnlyPolicy(String boName, String fieldName);

    void addFormHiddenPolicy(String boName, String fieldName);

    void addFormNotNullPolicy(String boName, String fieldName);

    void addGridHiddenPolicy(String boName, String fieldName);

    /** the columns of the BO's grid, in order */
    void addGridColumnPolicy(String boName, List<String> fieldNames);

    void setFieldTitlePolicy(String boName, String fieldName, String title);

    /** the task of a task event; the host runs process and form events, where there is none */
    default com.evvalio.bpms.bpmn.engine.model.run.delegate.TaskInstance getTaskInstance() {
        return null;
    }

    /** evaluates the @-formulas of a text as this context's user */
    default String execAtScript(String script) {
        return com.evvalio.sdk.local.SDK.getRuleAPI().executeAtScript(script, getUserContext());
    }

    /** whether the opinion chosen on the completed task ($CHOICE_ACTION) is that menu item */
    default boolean isChoiceActionMenu(String actionName) {
        return actionName != null && actionName.equals(getParameter("$CHOICE_ACTION"));
    }
}
