// Stand-in for the platform: the process engine's definitions. Holds the definitions that the BPMN
// modeler stand-in (BPMNIO.saveJsonToBPMNFile) has saved in this run; no BPM process is predefined.
package com.evvalio.bpms.bpmn.engine.cache;

import com.evvalio.bpms.bpmn.engine.model.def.ProcessDefinition;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ProcessDefCache {
    private static final ProcessDefCache INSTANCE = new ProcessDefCache();
    private final Map<String, ProcessDefinition> definitions = new ConcurrentHashMap<>();

    public static ProcessDefCache getInstance() {
        return INSTANCE;
    }

    /** the definition of the id, or null */
    public ProcessDefinition get(String processDefId) {
        return processDefId == null ? null : definitions.get(processDefId);
    }

    public ProcessDefinition getModel(String processDefId) {
        return get(processDefId);
    }

    public void put(ProcessDefinition definition) {
        definitions.put(definition.getId(), definition);
    }

    /** every definition */
    public List<ProcessDefinition> getList() {
        return new ArrayList<>(definitions.values());
    }

    /** all versions of the process (same app and versionId), by version number */
    public List<ProcessDefinition> getListOfProcessVersion(String appId, String versionId) {
        List<ProcessDefinition> list = new ArrayList<>();
        for (ProcessDefinition d : definitions.values()) {
            if (d.getAppId().equals(appId) && d.getVersionId().equals(versionId)) {
                list.add(d);
            }
        }
        list.sort(Comparator.comparingInt(ProcessDefinition::getVersionNo));
        return list;
    }

    public void sortByCreateTimeDesc(List<ProcessDefinition> list) {
        list.sort(Comparator.comparing(ProcessDefinition::getCreateTime).reversed());
    }
}
