// Stand-in for the platform: the process definitions, read from WFC_PROCESSDEF on each call; the BPMN
// modeler stand-in (BPMNIO.saveJsonToBPMNFile) adds the definitions it saves there.
package com.evvalio.bpms.bpmn.engine.cache;

import com.evvalio.bpms.bpmn.engine.model.def.ProcessDefinition;
import com.evvalio.bpms.util.DBSql;

import java.util.Comparator;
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

    /** saves a new definition */
    public void put(ProcessDefinition d) {
        DBSql.update("INSERT INTO WFC_PROCESSDEF (ID, APPID, PROCESSNAME, PROCESSGROUPNAME, VERSIONID, VERSIONNO, VERSIONSTATUS, ISMOBILESTART,"
                + " CREATEUSER, CREATETIME, UPDATEUSER, UPDATETIME) VALUES (?, ?, ?, ?, ?, ?, ?, 1, ?, ?, ?, ?)", d.getId(), d.getAppId(), d.getName(),
                d.getProcessGroupName(), d.getVersionId(), d.getVersionNo(), d.getVersionStatus(), d.getCreateUser(), d.getCreateTime(),
                d.getUpdateUser(), d.getUpdateTime());
    }

    /** every definition */
    public List<ProcessDefinition> getList() {
        return DBSql.query("SELECT * FROM WFC_PROCESSDEF ORDER BY PROCESSNAME", ProcessDefinition::of);
    }

    public Iterator<ProcessDefinition> iterator() {
        return getList().iterator();
    }

    /** all versions of the process (same app and versionId), by version number */
    public List<ProcessDefinition> getListOfProcessVersion(String appId, String versionId) {
        return DBSql.query("SELECT * FROM WFC_PROCESSDEF WHERE APPID=? AND COALESCE(VERSIONID, ID)=? ORDER BY VERSIONNO",
                ProcessDefinition::of, appId, versionId);
    }

    public void sortByCreateTimeDesc(List<ProcessDefinition> list) {
        list.sort(Comparator.comparing(ProcessDefinition::getCreateTime, Comparator.nullsLast(Comparator.naturalOrder())).reversed());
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
