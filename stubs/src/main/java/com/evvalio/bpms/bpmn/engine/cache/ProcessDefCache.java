// Stand-in for the platform: the process definitions, read from WFC_PROCESSDEF on each call.
package com.evvalio.bpms.bpmn.engine.cache;

import com.evvalio.bpms.bpmn.engine.model.def.ProcessDefinition;
import com.evvalio.bpms.util.DBSql;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ProcessDefCache {
    private static final ProcessDefCache INSTANCE = new ProcessDefCache();

    public static ProcessDefCache getInstance() {
        return INSTANCE;
    }

    public ProcessDefinition getModel(String processDefId) {
        List<ProcessDefinition> l = DBSql.query("SELECT * FROM WFC_PROCESSDEF WHERE ID=?", ProcessDefinition::of, processDefId);
        return l.isEmpty() ? null : l.get(0);
    }

    public ProcessDefinition get(String processDefId) {
        return getModel(processDefId);
    }

    public Iterator<ProcessDefinition> iterator() {
        return DBSql.query("SELECT * FROM WFC_PROCESSDEF ORDER BY PROCESSNAME", ProcessDefinition::of).iterator();
    }

    /** the versions of a process: one row a version, so the definition itself */
    public List<ProcessDefinition> getListOfProcessVersion(String appId, String versionId) {
        return DBSql.query("SELECT * FROM WFC_PROCESSDEF WHERE APPID=? AND ID=?", ProcessDefinition::of, appId, versionId);
    }

    public Map<String, ProcessDefinition> getListByApp(String appId) {
        Map<String, ProcessDefinition> m = new LinkedHashMap<>();
        for (ProcessDefinition d : DBSql.query("SELECT * FROM WFC_PROCESSDEF WHERE APPID=? ORDER BY PROCESSNAME", ProcessDefinition::of, appId)) {
            m.put(d.getId(), d);
        }
        return m;
    }

    /** a category is a process group name */
    public List<ProcessDefinition> getListOfCategory(String appId, String category) {
        return DBSql.query("SELECT * FROM WFC_PROCESSDEF WHERE APPID=? AND PROCESSGROUPNAME=? ORDER BY PROCESSNAME", ProcessDefinition::of, appId, category);
    }

    public String[] getCategorys(String appId, String uid) {
        return DBSql.query("SELECT DISTINCT PROCESSGROUPNAME FROM WFC_PROCESSDEF WHERE APPID=? AND PROCESSGROUPNAME IS NOT NULL",
                (rs, n) -> rs.getString(1), appId).toArray(new String[0]);
    }

    public Iterator<ProcessDefinition> iteratorSorted(java.util.Comparator<ProcessDefinition> comparator) {
        List<ProcessDefinition> l = DBSql.query("SELECT * FROM WFC_PROCESSDEF", ProcessDefinition::of);
        l.sort(comparator);
        return l.iterator();
    }
}
