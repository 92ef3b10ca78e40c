/*
 * Returns the detail of one message for the session user. It resolves the user context from sid,
 * looks the id up in the history cache first and then in the active cache, and converts the result
 * under "list". Any exception is printed and turned into an error response carrying its message.
 */
package com.evvalio.apps.notification.aslp;

import com.evvalio.apps.notification.cache.ActiveNotificationMessageCache;
import com.evvalio.apps.notification.cache.HistoryNotificationMessageCache;
import com.evvalio.apps.notification.model.NotificationMessageModel;
import com.evvalio.apps.notification.util.NotificationDataUtil;
import com.evvalio.apps.resource.interop.aslp.ASLP;
import com.evvalio.apps.resource.interop.aslp.Meta;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.server.UserContext;

import java.util.Map;

public class GetMessage implements ASLP {

	public GetMessage() {

	}

	@Override
	@Meta(parameter = "name: 'messageId', required: true, desc:'消息ID'")
	public ResponseObject call(Map<String, Object> params) {
		ResponseObject ro = ResponseObject.newOkResponse();
		try {
			String sid = params.get("sid").toString();
			UserContext ctx = UserContext.fromSessionId(sid);
			String messageId = params.get("messageId").toString();
			NotificationMessageModel message = HistoryNotificationMessageCache.getModel(messageId);
			// The active cache is consulted only when the history cache has no entry; if neither
			// has it, null is passed to the converter.
			if (message == null) {
				message = ActiveNotificationMessageCache.getModel(messageId);
			}
			ro.put("list", NotificationDataUtil.message2JSONDetailOriginal(message, ctx));
		} catch (Exception e) {
			e.printStackTrace();
			ro.err(e.getMessage());
		}
		return ro;
	}

}
