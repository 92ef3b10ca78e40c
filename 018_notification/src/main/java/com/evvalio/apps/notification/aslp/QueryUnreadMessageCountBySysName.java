/*
 * Counts the session user's active-cache messages for a system name registered within an app,
 * returning the size under "count". The app id falls back to the caller's. If the app id and
 * system name resolve to no profile, the call ends with an error response naming the system. Any
 * exception is printed and returned as an error.
 */
package com.evvalio.apps.notification.aslp;

import com.evvalio.apps.notification.cache.ActiveNotificationMessageCache;
import com.evvalio.apps.notification.extend.NotificationAppManager;
import com.evvalio.apps.notification.extend.NotificationAppProfile;
import com.evvalio.apps.notification.model.NotificationMessageModel;
import com.evvalio.apps.resource.AppContext;
import com.evvalio.apps.resource.interop.aslp.ASLP;
import com.evvalio.apps.resource.interop.aslp.Meta;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.server.UserContext;

import java.util.List;
import java.util.Map;

public class QueryUnreadMessageCountBySysName implements ASLP {

	public QueryUnreadMessageCountBySysName() {

	}

	@Override
	@Meta(parameter = { "name: 'appId', required: false, desc:'应用ID，注册系统名的应用ID，如果未给定，默认为当前请求的appId'", "name: 'systemName', required: true, desc:'系统名'" })
	public ResponseObject call(Map<String, Object> params) {
		ResponseObject ro = ResponseObject.newOkResponse();
		try {
			AppContext app = (AppContext) params.get("caller");
			String sid = params.get("sid").toString();
			UserContext ctx = UserContext.fromSessionId(sid);
			String systemName = params.get("systemName").toString();
			String appId = (params.get("appId") == null) ? app.getId() : params.get("appId").toString();
			NotificationAppProfile profile = NotificationAppManager.getProfile(appId, systemName);
			// Returning here leaves "count" unset, so callers get only the error.
			if (profile == null) {
				ro.err("[" + systemName + "]未注册");
				return ro;
			}
			// The full list is loaded to take its size; an empty list yields a count of 0.
			List<NotificationMessageModel> list = ActiveNotificationMessageCache.loadListOfRegisterTarget(profile.getId(), ctx.getUID());
			ro.put("count", list.size());
		} catch (Exception e) {
			e.printStackTrace();
			ro.err(e.getMessage());
		}
		return ro;
	}

}
