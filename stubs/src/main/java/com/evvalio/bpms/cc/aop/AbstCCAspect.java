// Stand-in for the platform: an aspect around the calls of a connector's API. The connector API that
// SDK.getCCAPI() hands out runs each call, and for the calls that isIntercept accepts it stores
// getLogStr in SYS_CC_LOG under the connector's id.
package com.evvalio.bpms.cc.aop;

import com.alibaba.fastjson.JSONObject;
import com.evvalio.bpms.util.DBSql;

public abstract class AbstCCAspect {
    private final String profileId;

    public AbstCCAspect(String profileId) {
        this.profileId = profileId;
    }

    public abstract boolean isIntercept(Joinpoint jp);

    public abstract String getLogStr(Joinpoint jp);

    /** puts the call's result into the log entry */
    protected void setLogResult(Joinpoint jp, JSONObject log) {
        log.put("result", jp.getResult());
    }

    /** records the call when the aspect intercepts it */
    public void after(Joinpoint jp) {
        if (isIntercept(jp)) {
            DBSql.update("INSERT INTO SYS_CC_LOG (CCID, LOGSTR) VALUES (?, ?)", profileId, getLogStr(jp));
        }
    }
}
