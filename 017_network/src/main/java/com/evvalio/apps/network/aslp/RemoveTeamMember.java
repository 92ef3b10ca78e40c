/*
 * Removes one member from a team by delegating to NetworkWeb.cleanTeamMember with the session's
 * UserContext, and returns whatever response that method builds.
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

public class RemoveTeamMember implements ASLP {
    private static final Logger LOGGER = LoggerFactory.getLogger(RemoveTeamMember.class);

    @Meta(parameter = {"name: 'teamId', required: true, desc: '小组ID'",
            "name: 'userId', required: true, desc: '成员userId'"})
    @Override
    public com.evvalio.bpms.commons.mvc.view.ResponseObject call(Map<String, Object> params) {
        if (params == null) {
            return ResponseObject.newErrResponse().err("不接受参数为空的调用!");
        }
        ResponseObject ro = ResponseObject.newOkResponse();
        try {
            // sid, teamId and userId are read with toString, so a missing one throws
            // NullPointerException. Its message is then put on the default ok response by err.
            String sid = params.get("sid").toString();
            UserContext ctx = UserContext.fromSessionId(sid);
            String teamId = params.get("teamId").toString();
            String userId = params.get("userId").toString();
            NetworkWeb web = new NetworkWeb(ctx);
            // The returned object replaces ro, so on success the status and content come entirely
            // from cleanTeamMember.
            ro = web.cleanTeamMember(ctx, teamId, userId);
        } catch (Exception e) {
            LOGGER.error("异常信息", e);
            ro.err(e.getMessage());
        }
        return ro;
    }
}
