// Stand-in for the platform: the form API; pages come from the form engine stand-in (FormEngine).
package com.evvalio.sdk.local.api;

import com.evvalio.bpms.bpmn.engine.model.run.delegate.ProcessInstance;
import com.evvalio.bpms.form.engine.FormEngine;
import com.evvalio.bpms.server.UserContext;

import java.util.List;

public class FormAPI {
    /** the form page of the instance's main record (openState has no effect in the stand-in) */
    public String getDWFormMainPage(UserContext me, ProcessInstance processInstance, int openState) {
        List<String> bos = FormEngine.getFormBONames(processInstance.getProcessDefId());
        return FormEngine.openForm(me, processInstance, bos.isEmpty() ? "" : bos.get(0), null);
    }
}
