// Stand-in for the platform: builds the buttons of a form's toolbar from the buttons the form defines.
package com.evvalio.bpms.bpmn.engine.listener;

import com.evvalio.bpms.bpmn.engine.core.delegate.ProcessExecutionContext;
import com.evvalio.bpms.bpmn.engine.model.def.ext.ButtonModel;

import java.util.List;

public abstract class FormToolbarBuilderListener {
    public abstract List<ButtonModel> buttonFactory(ProcessExecutionContext ctx, List<ButtonModel> initButs);

    public String getDescription() {
        return "";
    }
}
