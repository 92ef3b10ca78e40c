/*
 * Test notification hook: when execute is called, it prints the process instance and then the task
 * instance to standard output, each through its string form.
 */
package com.evvalio.apps.workbench.test;

import com.evvalio.bpms.bpmn.engine.model.run.delegate.ProcessInstance;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.TaskInstance;
import com.evvalio.bpms.client.workbench.WorkbenchNotificationExtendInterface;

public class WorkbenchNotificationExtendTest implements WorkbenchNotificationExtendInterface {

    @Override
    public void execute(ProcessInstance processInstance, TaskInstance taskInstance) {
        System.out.println(processInstance);
        System.out.println(taskInstance);
    }

}
