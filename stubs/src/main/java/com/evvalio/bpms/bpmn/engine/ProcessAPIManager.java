// Stand-in for the platform: process instance lookups and deletion (rows of WFC_PROCESS).
package com.evvalio.bpms.bpmn.engine;

import com.evvalio.bpms.bpmn.engine.model.run.delegate.ProcessInstance;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.sdk.local.SDK;
import com.evvalio.sdk.local.api.ProcessQueryAPI;

public class ProcessAPIManager {
    private static final ProcessAPIManager INSTANCE = new ProcessAPIManager();

    public static ProcessAPIManager getInstance() {
        return INSTANCE;
    }

    public ProcessInstance getInstance(String processInstId) {
        return new ProcessQueryAPI().detailById(processInstId);
    }

    public boolean delete(ProcessInstance pi, UserContext uc) {
        return SDK.getProcessAPI().deleteById(pi.getId(), uc.getUID());
    }
}
