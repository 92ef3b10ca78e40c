/*
 * Lists the active cache's messages for one app, optionally narrowed to a source id, and returns
 * their detail converted for the session user. The app id comes from the appId parameter or, when
 * absent, from the calling AppContext. Failures are printed and returned as an error response.
 */
package com.evvalio.apps.notification.aslp;

import com.evvalio.apps.notification.cache.ActiveNotificationMessageCache;
import com.evvalio.apps.notification.model.NotificationMessageModel;
import com.evvalio.apps.notification.util.NotificationDataUtil;
import com.evvalio.apps.resource.AppContext;
import com.evvalio.apps.resource.interop.aslp.ASLP;
import com.evvalio.apps.resource.interop.aslp.Meta;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.UtilString;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class QueryUnMessageBySourceId implements ASLP {

	public QueryUnMessageBySourceId() {

	}

	@Override
	@Meta(parameter = { "name: 'sourceId', required: true, desc:'来源ID'", "name: 'appId', required: false, desc:'应用ID，注册系统名的应用ID，如果未给定，默认为当前请求的appId'" })
	public ResponseObject call(Map<String, Object> params) {
		ResponseObject ro = ResponseObject.newOkResponse();
		try {
			AppContext app = (AppContext) params.get("caller");
			String sid = params.get("sid").toString();
			// The fallback applies only when appId is absent; an empty string is used as given.
			String appId = (params.get("appId") == null) ? app.getId() : params.get("appId").toString();
			UserContext ctx = UserContext.fromSessionId(sid);
			String sourceId = params.get("sourceId").toString();
			List<NotificationMessageModel> unreadList = ActiveNotificationMessageCache.loadListOfAppId(appId);
			List<NotificationMessageModel> list = new ArrayList<NotificationMessageModel>();
			// A blank or whitespace-only sourceId skips filtering and returns every active message
			// of the app; otherwise only exact, case-sensitive matches on getSourceId are kept.
			if (!UtilString.isEmptyByTrim(sourceId)) {
				for (NotificationMessageModel message : unreadList) {
					if (sourceId.equals(message.getSourceId())) {
						list.add(message);
					}
				}
			} else {
				list = unreadList;
			}
			ro.put("list", NotificationDataUtil.message2JSONDetailOriginal(list, ctx));
		} catch (Exception e) {
			e.printStackTrace();
			ro.err(e.getMessage());
		}
		return ro;
	}

}
