// Stand-in for the platform: the query of process instances (rows of WFC_PROCESS).
package com.evvalio.sdk.local.api;

import com.evvalio.bpms.bpmn.engine.model.run.delegate.ProcessInstance;
import com.evvalio.bpms.commons.query.Query;

import java.util.Date;

public class ProcessQueryAPI extends Query<ProcessQueryAPI, ProcessInstance> {

    public ProcessQueryAPI() {
        super("WFC_PROCESS", ProcessInstance::of);
    }

    public ProcessInstance detailById(String processInstId) {
        return processInstId == null ? null : new ProcessQueryAPI().addQuery("ID =", processInstId).detail();
    }

    public ProcessQueryAPI createUser(String uid) {
        return addQuery("CREATEUSER =", uid);
    }

    public ProcessQueryAPI createBy(String uid) {
        return createUser(uid);
    }

    /** instances of processes (not BO-only records): all instances here */
    public ProcessQueryAPI process() {
        return this;
    }

    /** created on or before the date */
    public ProcessQueryAPI createdAfter(Date d) {
        return addQuery("CREATETIME <=", d);
    }

    /** created on or after the date */
    public ProcessQueryAPI createdBefore(Date d) {
        return addQuery("CREATETIME >=", d);
    }
}
