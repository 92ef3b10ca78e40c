/*
 * Handles a batch delete: it splits the required messageIds parameter on commas and passes all the
 * resulting ids to the message DAO in one call, then answers ok.
 */
package com.evvalio.apps.notification.aslp;

import com.evvalio.apps.notification.dao.NotificationMessageDao;
import com.evvalio.apps.resource.interop.aslp.ASLP;
import com.evvalio.apps.resource.interop.aslp.Meta;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;

import java.util.Map;

public class BatchDeleteMessage implements ASLP {

	public BatchDeleteMessage() {

	}

	@Override
	@Meta(parameter = "name: 'messageIds', required: true, desc:'消息ID列表，以英文逗号分割'")
	public ResponseObject call(Map<String, Object> params) {
		ResponseObject ro = ResponseObject.newOkResponse();
		String messageIds = params.get("messageIds").toString();
		// String.split keeps empty ids between commas but drops trailing ones, so "a,,b" gives
		// three ids and "a,b," gives two.
		String[] ids = messageIds.split(",");
		NotificationMessageDao dao = new NotificationMessageDao();
		dao.batchDelete(ids);
		return ro;
	}

}
