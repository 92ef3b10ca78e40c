/*
 * Renders a team membership notification: the content JSON names a member, whose record is taken
 * from the member cache, and the record's status decides the buttons. A pending member (status
 * '0') gets accept and reject buttons that call back to the portal with the new status and the
 * device type. Statuses '1', '2' and '3' get one label-only button that reads agreed, rejected or
 * ignored, worded as an invitation when the member type is '1' and as an application otherwise.
 * Any other status gives an empty button list.
 */
package com.evvalio.apps.network.notification;

import com.evvalio.apps.network.cache.NetworkTeamMemberCache;
import com.evvalio.apps.network.model.NetworkTeamMemberModel;
import com.evvalio.bpms.client.notification.NotificationMessageFormatter;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NetworkTeamMemberFormatter implements NotificationMessageFormatter {

    @Override
    public ResponseObject parser(UserContext ctx, String content) {
        ResponseObject ro = ResponseObject.newOkResponse();
        JSONObject json = JSONObject.parseObject(content);
        String memberId = json.getString("memberId");
        // memberId keys the cache lookup; when no record is found the response is an error with no
        // content or buttons.
        NetworkTeamMemberModel member = NetworkTeamMemberCache.getModel(memberId);
        if (member == null) {
            ro.err("数据未找到.");
            return ro;
        }
        String status = member.getMemberStatus();
        String type = member.getMemberType();
        String data = json.getString("data");
        // A deviceType in the message wins; otherwise the current user's device type is used, and
        // it is copied into both action URLs.
        String deviceType = json.get("deviceType") == null ? ctx.getDeviceType() : json.getString("deviceType");
        ro.put("content", data);
        List<Map<String, String>> buttons = new ArrayList<>();
        // Status is compared as a string, so a numeric or padded value matches no branch and
        // leaves the list empty.
        if ("0".equals(status)) {
            Map<String, String> button1 = new HashMap<>();
            button1.put("name", "同意");
            // For memberId m1 and deviceType pc the URL ends in
            // '&memberId=m1&memberStatus=1&deviceType=pc'; the reject URL differs only in
            // memberStatus=2.
            button1.put("action", SDK.getConfAPI().getPortalUrl() + "/r/jd?sid=@sid&cmd=com.evvalio.apps.network_update_team_member&memberId=" + memberId + "&memberStatus=1" + "&deviceType=" + deviceType);
            button1.put("target", "ajax");
            button1.put("color", "blue");
            buttons.add(button1);
            Map<String, String> button2 = new HashMap<>();
            button2.put("name", "拒绝");
            button2.put("action", SDK.getConfAPI().getPortalUrl() + "/r/jd?sid=@sid&cmd=com.evvalio.apps.network_update_team_member&memberId=" + memberId + "&memberStatus=2" + "&deviceType=" + deviceType);
            button2.put("target", "ajax");
            button2.put("color", "white");
            buttons.add(button2);
        } else if ("1".equals(status)) {
            Map<String, String> button = new HashMap<>();
            // Type '1' words the label as an invitation; every other type, null included, words it
            // as an application.
            if ("1".equals(type)) {
                button.put("name", "邀请已同意");
            } else {
                button.put("name", "申请已同意");
            }
            buttons.add(button);
        } else if ("2".equals(status)) {
            Map<String, String> button = new HashMap<>();
            if ("1".equals(type)) {
                button.put("name", "邀请已拒绝");
            } else {
                button.put("name", "申请已拒绝");
            }
            buttons.add(button);
        } else if ("3".equals(status)) {
            Map<String, String> button = new HashMap<>();
            if ("1".equals(type)) {
                button.put("name", "邀请已忽略");
            } else {
                button.put("name", "申请已忽略");
            }
            buttons.add(button);
        }
        ro.put("buttons", buttons);
        return ro;
    }

    public String testAjaxButton(UserContext user, String type, String msg) {
        // Builds an OK response whose message echoes type and msg, and returns its string form
        // rather than the object.
        return ResponseObject.newOkResponse().ok("申请被批准！type=" + type + ",msg=" + msg).toString();
    }
}
