// Stand-in for the platform: an app's hook on the workbench's new-task notification.
package com.evvalio.bpms.client.workbench;

import com.evvalio.bpms.bpmn.engine.model.run.delegate.ProcessInstance;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.TaskInstance;

public interface WorkbenchNotificationExtendInterface {
    void execute(ProcessInstance processInstance, TaskInstance taskInstance);
}
