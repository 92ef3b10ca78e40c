/*
 * Deletes one message by the id in the messageId parameter through the message DAO and returns an
 * ok response.
 */
package com.evvalio.apps.notification.aslp;

import com.evvalio.apps.notification.dao.NotificationMessageDao;
import com.evvalio.apps.resource.interop.aslp.ASLP;
import com.evvalio.apps.resource.interop.aslp.Meta;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;

import java.util.Map;

public class DeleteMessage implements ASLP {

	public DeleteMessage() {

	}

	@Override
	@Meta(parameter = "name: 'messageId', required: true, desc:'消息ID'")
	public ResponseObject call(Map<String, Object> params) {
		ResponseObject ro = ResponseObject.newOkResponse();
		// There is no try block, so a missing messageId throws out of call instead of producing an
		// error response.
		String messageId = params.get("messageId").toString();
		NotificationMessageDao dao = new NotificationMessageDao();
		dao.delete(messageId);
		return ro;
	}

}
