/*
 * Puts the active cache's message count for the given uid under "count"; a missing uid raises an
 * exception that comes back as an error response.
 */
package com.evvalio.apps.notification.aslp;

import com.evvalio.apps.notification.cache.ActiveNotificationMessageCache;
import com.evvalio.apps.resource.interop.aslp.ASLP;
import com.evvalio.apps.resource.interop.aslp.Meta;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;

import java.util.Map;

public class GetUnreadMessageCount implements ASLP {

	public GetUnreadMessageCount() {

	}

	@Override
	@Meta(parameter = "name: 'uid', required: true, desc:'用户uid'")
	public ResponseObject call(Map<String, Object> params) {
		ResponseObject ro = ResponseObject.newOkResponse();
		try {
			String uid = params.get("uid").toString();
			// Unlike the other handlers, the count is keyed by the uid parameter, not by the
			// session's user.
			ro.put("count", ActiveNotificationMessageCache.getCountsOfTarget(uid));
		} catch (Exception e) {
			e.printStackTrace();
			ro.err(e.getMessage());
		}
		return ro;
	}

}
