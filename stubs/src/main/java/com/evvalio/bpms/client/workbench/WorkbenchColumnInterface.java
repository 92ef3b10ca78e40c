// Stand-in for the platform: an app's extra columns of the workbench's task lists.
package com.evvalio.bpms.client.workbench;

import com.evvalio.bpms.bpmn.engine.model.run.delegate.ProcessInstance;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.TaskInstance;
import com.evvalio.bpms.server.UserContext;

import java.sql.Connection;
import java.util.List;

public interface WorkbenchColumnInterface {
    List<WorkbenchColumnModel> getColumnDefinitionList(UserContext uc, Connection conn, ProcessInstance processInstance, TaskInstance taskInstance);
}
