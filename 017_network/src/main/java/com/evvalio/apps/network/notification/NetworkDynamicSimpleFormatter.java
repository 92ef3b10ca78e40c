/*
 * Formats the simple dynamic notification by the same steps as NetworkDynamicFormatter: plain text
 * passes through, JSON with data yields unescaped content, anonymity flags and one view-details
 * button. The user agent chooses an app link for mobile clients, while other clients get a portal
 * URL opened in the main frame. The button text and install hint use the network app's display
 * name, or a fixed default when its context is missing.
 */
package com.evvalio.apps.network.notification;

import com.evvalio.apps.network.util.NetworkDataUtil;
import com.evvalio.apps.resource.AppContext;
import com.evvalio.bpms.client.notification.NotificationMessageFormatter;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.server.DispatcherRequest;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 同事圈简单通知
 */
public class NetworkDynamicSimpleFormatter implements NotificationMessageFormatter {

    @Override
    public ResponseObject parser(UserContext user, String content) {
        ResponseObject ro = ResponseObject.newOkResponse();

        AppContext appContext = SDK.getAppAPI().getAppContext("com.evvalio.apps.network");
        // Fallback name, replaced only when the network app context is found.
        String appName = "同事圈";
        if (appContext != null) {
            appName = appContext.getName();
        }

        // Non-JSON content is returned unchanged, without any buttons entry.
        if (!NetworkDataUtil.isJson(content)) {
            ro.put("content", content);
            return ro;
        }
        JSONObject json = JSONObject.parseObject(content);
        // Without data, the raw JSON string becomes the content and buttons is an empty map.
        if (json.get("data") == null) {
            ro.put("content", content);
            ro.put("buttons", new HashMap<String, String>());
            return ro;
        }
        String data = json.getString("data");
        // Restores escaped brackets: '&lt;i&gt;' becomes '<i>'; the regex patterns contain no
        // special characters, so they match literally.
        data = data.replaceAll("&lt;", "<").replaceAll("&gt;", ">");
        String streamId = json.getString("streamId");
        // An absent streamCommentId is turned into '' so neither the anonymity check nor the URL
        // receives null.
        String streamCommentId =
                json.get("streamCommentId") == null ? "" : json.getString("streamCommentId");

        boolean isStreamAnonymous = NetworkDataUtil.isAnonymousByStreamId(streamId);
        boolean isCommentAnonymous = NetworkDataUtil.isAnonymousByCommentId(streamCommentId);

        ro.put("content", data);
        List<Map<String, String>> buttons = new ArrayList<>();
        Map<String, String> button1 = new HashMap<>();
        button1.put("name", "查看详情");
        if (user.isMobileClient()) {
            String userAgent = DispatcherRequest.getContext().getUserAgent();
            // Android wins over the iOS tokens; an agent matching neither gets no action or
            // mobileAppId, but target and actionError are still added.
            if (userAgent.contains("Android")) {
                //android
                button1.put("action", "networkSchema:streamId=" + streamId);
                ro.put("mobileAppId", "com.evvalio.apps.network.android");
            } else if (userAgent.contains("iPhone") || userAgent.contains("AWSMobilePortalPhone")) {
                //ios
                button1.put("action", "com.evvalio.apps.network.ios://streamId=" + streamId);
                ro.put("mobileAppId", "com.evvalio.apps.network.ios");
            }
            button1.put("target", "app");
            button1.put("actionError", "请安装" + appName + "应用");
        } else {
            // streamId and streamCommentId go into the URL as they are, and @sid is kept as
            // literal text.
            button1.put("action", SDK.getConfAPI().getPortalUrl() + "/r/w?sid=@sid&cmd=com.evvalio.apps.network_home&streamId=" + streamId + "&streamCommentId=" + streamCommentId);
            button1.put("target", "mainFrame");
        }
        button1.put("functionId", "network.dynamic");
        button1.put("functionName", appName);
        button1.put("color", "blue");
        buttons.add(button1);
        ro.put("buttons", buttons);
        // Both flags are the strings 'true' or 'false'.
        ro.put("isStreamAnonymous", isStreamAnonymous ? "true" : "false");
        ro.put("isCommentAnonymous", isCommentAnonymous ? "true" : "false");

        return ro;
    }
}
