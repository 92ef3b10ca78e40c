// Stand-in for the platform: the process definitions' DAO, answering from ProcessDefCache.
package com.evvalio.bpms.bpmn.modeler.dao;

import com.evvalio.bpms.bpmn.engine.cache.ProcessDefCache;
import com.evvalio.bpms.bpmn.engine.model.def.ProcessDefinition;

public class ProcessDesignDaoFactory {
    private static final ProcessDesignDaoFactory DAO = new ProcessDesignDaoFactory();

    public static ProcessDesignDaoFactory createProcessDef() {
        return DAO;
    }

    /** the highest version number of the process, 0 when it has none */
    public int getLatestVersion(String appId, String versionId) {
        int max = 0;
        for (ProcessDefinition d : ProcessDefCache.getInstance().getListOfProcessVersion(appId, versionId)) {
            max = Math.max(max, d.getVersionNo());
        }
        return max;
    }
}
