/*
 * Turns a knowledge-reading invitation's JSON payload into a notification. parser reads cardId,
 * dimensionId, inviteUser and cardName and builds the message text. For non-mobile clients it adds
 * one button that opens the card's browse page in the side panel under the current session.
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

public class KMSNotificationFormatter implements NotificationMessageFormatter {
	public ResponseObject parser(UserContext uc, String content) {
		ResponseObject ro = ResponseObject.newOkResponse();
		JSONObject contentJO = JSONObject.parseObject(content);
		String cardId = contentJO.getString("cardId");
		String dimensionId = contentJO.getString("dimensionId");
		String inviteUser = contentJO.getString("inviteUser");
		String cardName = contentJO.getString("cardName");
		// A key absent from the payload yields null, which string concatenation renders as the
		// literal text null.
		ro.put("content", inviteUser + "邀请您阅读知识：" + cardName);
		List<Map<String, String>> buttons = new ArrayList<>();
		// Mobile clients still get a buttons entry, holding an empty list.
		if (!uc.isMobileClient()) {
			Map<String, String> button = new HashMap<String, String>();
			button.put("name", "阅读知识");
			button.put("target", "side");
			button.put("action",
					"./w?sid=" + uc.getSessionId() + "&cmd=com.evvalio.apps.kms_knwl_center_browse_card_page&dimensionId=" + dimensionId + "&cardId=" + cardId + "&isPage=true");
			button.put("color", "blue");
			button.put("functionId", SDK.getAppAPI().getAppContext("com.evvalio.apps.kms").getId());
			button.put("functionName", "浏览知识");
			buttons.add(button);
		}
		ro.put("buttons", buttons);
		return ro;
	}
}
