/*
 * Turns a knowledge feedback report's JSON payload into a notification. parser reads cardId,
 * reportUser, cardName and reportContent, and builds a message naming the reporter, the card and
 * the feedback. For non-mobile clients it adds one button that opens the card in the main frame.
 */
package com.evvalio.apps.kms.formatter;

import com.evvalio.bpms.client.notification.NotificationMessageFormatter;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class KMSReportFormatter implements NotificationMessageFormatter {
    public ResponseObject parser(UserContext uc, String content) {
        ResponseObject ro = ResponseObject.newOkResponse();
        JSONObject contentJO = JSONObject.parseObject(content);
        String cardId = contentJO.getString("cardId");
        String reportUser = contentJO.getString("reportUser");
        String cardName = contentJO.getString("cardName");
        String reportContent = contentJO.getString("reportContent");
        ro.put("content", "来自" + reportUser + "的关于知识[" + cardName + "]的反馈：" + reportContent);
        List<Map<String, String>> buttons = new ArrayList<>();
        if (!uc.isMobileClient()) {
            Map<String, String> button = new HashMap<>();
            button.put("name", "查看知识");
            button.put("target", "mainFrame");
            // The link carries only cardId, with no dimensionId or isPage parameter. It targets
            // mainFrame, where the invitation formatter uses side.
            button.put("action", "./w?sid=" + uc.getSessionId() + "&cmd=com.evvalio.apps.kms_knwl_center_browse_card_page&cardId=" + cardId);
            button.put("color", "blue");
            button.put("functionId", SDK.getAppAPI().getAppContext("com.evvalio.apps.kms").getId());
            button.put("functionName", "浏览知识");
            buttons.add(button);
        }
        // Mobile clients receive an empty buttons list rather than no buttons key.
        ro.put("buttons", buttons);
        return ro;
    }
}
