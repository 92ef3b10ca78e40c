/*
 * Resumes a team by calling NetworkWeb.stopNetworkTeam with the team ID and the status value "1",
 * and returns that method's response.
 */
package com.evvalio.apps.network.aslp;

import com.evvalio.apps.network.web.NetworkWeb;
import com.evvalio.apps.resource.interop.aslp.ASLP;
import com.evvalio.apps.resource.interop.aslp.Meta;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.server.UserContext;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResumeTeam implements ASLP {
    private static final Logger LOGGER = LoggerFactory.getLogger(ResumeTeam.class);

    @Meta(parameter = {"name: 'teamId', required: false, desc: '小组ID'"})
    @Override
    public com.evvalio.bpms.commons.mvc.view.ResponseObject call(Map<String, Object> params) {
        if (params == null) {
            return ResponseObject.newErrResponse().err("不接受参数为空的调用!");
        }
        ResponseObject ro = ResponseObject.newOkResponse();
        try {
            String sid = params.get("sid").toString();
            UserContext ctx = UserContext.fromSessionId(sid);
            // A missing teamId throws here at toString, so the call needs one in practice. The
            // exception message then goes onto the default response through err.
            String teamId = params.get("teamId").toString();
            NetworkWeb web = new NetworkWeb(ctx);
            ro = web.stopNetworkTeam(teamId, "1");
        } catch (Exception e) {
            LOGGER.error("异常信息", e);
            ro.err(e.getMessage());
        }
        return ro;
    }
}
