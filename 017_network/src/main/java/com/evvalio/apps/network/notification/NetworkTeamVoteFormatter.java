/*
 * Builds the display payload for a team-vote notification. It parses the JSON content and, when a
 * vote id is present, asks NetworkWeb under the sender's session whether the vote was already
 * posted. It returns the HTML content with a single button whose label switches between casting a
 * vote and viewing results. The button's action depends on the client: a mobile deep link chosen
 * by user agent, or a portal URL opened in the main frame. A failed lookup turns the whole
 * response into an error.
 */
package com.evvalio.apps.network.notification;

import com.evvalio.apps.network.web.NetworkWeb;
import com.evvalio.apps.resource.AppContext;
import com.evvalio.bpms.client.notification.NotificationMessageFormatter;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.server.DispatcherRequest;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 过程:
 * 1.发起投票
 * 2.投票人接收投票通知
 * 3.投票人点“我来投一票”,在头部“查看投票结果”
 * Json参数:
 * <pre>
 * {@code
 * {
 * "voteId": 188838265866239, 投票id
 *         "sid" : 推送人的sid
 * "data": 经处理的html样式内容
 * }
 * }
 * </pre>
 */
public class NetworkTeamVoteFormatter implements NotificationMessageFormatter {
    @Override
    public ResponseObject parser(UserContext user, String content) {
        ResponseObject ro = ResponseObject.newOkResponse();

        JSONObject json = JSONObject.parseObject(content);
        String voteText = "我来投一票";
        String voteId = json.getString("voteId");
        String sid = json.getString("sid");
        // Stays false when voteId is empty, so no lookup is made and the button offers voting.
        boolean isPostVote = false;
        if (!UtilString.isEmpty(voteId)) {
            try {
                // The check runs under the session named by the payload's sid, not the receiving
                // user; any exception here, including a bad sid, returns an error response with no
                // content or buttons.
                UserContext ctx = UserContext.fromSessionId(sid);
                NetworkWeb web = new NetworkWeb(ctx);
                isPostVote = web.checkPostVote(voteId);
            } catch (Exception e) {
                ro.err();
                ro.msg("投票信息不存在");
                return ro;
            }
        }
        // Example: checkPostVote returns true, so the label becomes the results text and the
        // mobile action carries postVote=true.
        if (isPostVote) {
            voteText = "查看投票结果";
        }
        String data = json.getString("data");
        ro.put("content", data);

        List<Map<String, String>> buttons = new ArrayList<>();

        //投票
        Map<String, String> button1 = new HashMap<>();
        button1.put("name", voteText);
        // The vote app's name feeds functionName and the install hint; the fixed label is used
        // when the app context is not found.
        AppContext appContext = SDK.getAppAPI().getAppContext("com.evvalio.apps.vote");
        String appName = "投票";
        if (null != appContext) {
            appName = appContext.getName();
        }
        if (user.isMobileClient()) {
            String userAgent = DispatcherRequest.getContext().getUserAgent();
            // Android is tested first; a mobile user agent matching neither branch gets no action
            // or mobileAppId but still gets target app and actionError.
            if (userAgent.contains("Android")) {
                ro.put("mobileAppId", "com.evvalio.apps.vote.android");
                // Example: voteId 188838265866239, not yet posted, gives
                // "com.evvalio.apps.vote.android:voteId=188838265866239&postVote=false"; the iOS
                // form inserts "://" before voteId.
                button1.put("action", "com.evvalio.apps.vote.android:voteId=" + voteId + "&postVote=" + isPostVote);
            } else if (userAgent.contains("iPhone") || userAgent.contains("AWSMobilePortalPhone")) {
                button1.put("action", "com.evvalio.apps.vote.ios://voteId=" + voteId + "&postVote=" + isPostVote);
                ro.put("mobileAppId", "com.evvalio.apps.vote.ios");
            }
            button1.put("target", "app");
            button1.put("actionError", "请安装" + appName + "应用");
        } else {
            // The @sid placeholder is left in the URL as written, and voteId is sent as the teamId
            // parameter.
            button1.put("action", SDK.getConfAPI().getPortalUrl() + "/r/w?sid=@sid&cmd=com.evvalio.apps.vote_home&teamId=" + voteId);
            button1.put("target", "mainFrame");
        }
        button1.put("functionId", "network.dynamic.vote");
        button1.put("functionName", appName);
        button1.put("color", "blue");
        buttons.add(button1);

        ro.put("buttons", buttons);
        return ro;
    }

    /**
     * Returns a serialized ok response whose message echoes type and msg.
     */
    public String testAjaxButton(UserContext user, String type, String msg) {
        return ResponseObject.newOkResponse()
                .ok("申请被批准！type=" + type + ",msg=" + msg)
                .toString();
    }
}
