/*
 * Test implementation of the workbench column extension, which the platform asks for column
 * definitions using the user context, a database connection and the current process and task
 * instances.
 */
package com.evvalio.apps.workbench.test;

import com.evvalio.bpms.bpmn.engine.model.run.delegate.ProcessInstance;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.TaskInstance;
import com.evvalio.bpms.client.workbench.WorkbenchColumnInterface;
import com.evvalio.bpms.client.workbench.WorkbenchColumnModel;
import com.evvalio.bpms.server.UserContext;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

public class WorkbenchColumnImplTest implements WorkbenchColumnInterface {

    /**
     * Always returns a new, empty, mutable list, so no extra columns are added. The connection and
     * the two instances are never read.
     */
    @Override
    public List<WorkbenchColumnModel> getColumnDefinitionList(UserContext uc, Connection conn,
            ProcessInstance processInstance, TaskInstance taskInstance) {
        String level = "";
        String desc = "";
        List<WorkbenchColumnModel> models = new ArrayList();
        
        String tableName = "ORGUSER";
        return models;
    }
}
