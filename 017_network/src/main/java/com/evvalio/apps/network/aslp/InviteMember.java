/*
 * Invites a user to a team on behalf of the session user. Call builds a member record marked as a
 * manual invite of an ordinary member, with the session user as creator. It saves the record as
 * joined through saveTeamMemberData when isAgree is true. Otherwise it saves the record as not yet
 * joined through saveTeamMember.
 */
package com.evvalio.apps.network.aslp;

import com.evvalio.apps.network.model.NetworkTeamMemberModel;
import com.evvalio.apps.network.web.NetworkWeb;
import com.evvalio.apps.resource.interop.aslp.ASLP;
import com.evvalio.apps.resource.interop.aslp.Meta;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.UUIDGener;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 邀请成员
 */
public class InviteMember implements ASLP {
    private static final Logger LOGGER = LoggerFactory.getLogger(InviteMember.class);

    /**
     * 邀请成员接口
     */
    @Meta(parameter = {
            "name: 'teamId', required: true, desc: '小组ID'",
            "name: 'userId', required: true, desc: '用户登录账号，多人以逗号隔开'",
            "name: 'deviceType', required: false, desc: '设备类型，应用于手机客户端'",
            "name: 'isAgree', required: false, desc: '被邀请人是否同意，同意：true，不同意：false。默认不同意'",
    })

    public ResponseObject call(Map<String, Object> params) {
        if (params == null) {
            return ResponseObject.newErrResponse().err("不接受参数为空的调用!");
        }
        ResponseObject ro = ResponseObject.newOkResponse();
        try {
            String sid = params.get("sid").toString();
            UserContext ctx = UserContext.fromSessionId(sid);
            String teamId = params.get("teamId").toString();
            // The whole userId value is stored on a single member model unchanged, even when it
            // lists several accounts.
            String userId = params.get("userId").toString();
            String deviceType = params.get("deviceType") == null ? null : params.get("deviceType").toString();
            // Only a value equal to "true", ignoring case, turns isAgree on; any other text, or a
            // missing value, leaves the invite pending.
            String isAgreeStr = params.get("isAgree") == null ? "false" : params.get("isAgree").toString();  //默认不同意
            boolean isAgree = Boolean.parseBoolean(isAgreeStr);
            //保存成员
            NetworkTeamMemberModel model = new NetworkTeamMemberModel();
            // Every call creates a new record id, so inviting the same user twice is not detected
            // here.
            model.setId(UUIDGener.getUUID());
            model.setTeamId(teamId);
            model.setUserId(userId);
            model.setJoinType("1");   //1、手动邀请
            model.setMemberType("2");  //2、小组成员
            model.setMemberStatus("0"); //0、未加入
            model.setCreateUserId(ctx.getUID());
            model.setCreateUserName(ctx.getUserName());
            NetworkWeb web = new NetworkWeb(ctx);
            // An agreed invite is saved as joined through the method that also takes the session
            // context. A pending invite keeps status 0 and goes through saveTeamMember.
            if (isAgree) {
                model.setMemberStatus("1");  //1、已加入
                ro = web.saveTeamMemberData(ctx, model, deviceType);
            } else {
                ro = web.saveTeamMember(model, deviceType);
            }
        } catch (Exception e) {
            LOGGER.error("异常信息", e);
            ro.err(e.getMessage());
        }

        return ro;
    }
}
