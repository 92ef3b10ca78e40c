/*
 * Returns the session user's active-cache messages for a system name registered within an app,
 * optionally cut at a message id and paged. The app id defaults to the caller's. The app id and
 * system name must resolve to a registered profile, otherwise an error naming the system is
 * returned early. The paging fields are added only when limit is positive.
 */
package com.evvalio.apps.notification.aslp;

import com.evvalio.apps.notification.cache.ActiveNotificationMessageCache;
import com.evvalio.apps.notification.extend.NotificationAppManager;
import com.evvalio.apps.notification.extend.NotificationAppProfile;
import com.evvalio.apps.notification.model.NotificationMessageModel;
import com.evvalio.apps.notification.util.NotificationDataUtil;
import com.evvalio.apps.notification.util.Page;
import com.evvalio.apps.resource.AppContext;
import com.evvalio.apps.resource.interop.aslp.ASLP;
import com.evvalio.apps.resource.interop.aslp.Meta;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.UtilString;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class QueryUnreadMessageBySysName implements ASLP {

	public QueryUnreadMessageBySysName() {

	}

	@Override
	@Meta(parameter = { "name: 'appId', required: false, desc:'应用ID，注册系统名的应用ID，如果未给定，默认为当前请求的appId'", "name: 'systemName', required: true, desc:'系统名'", "name: 'messageId', required: false, desc:'消息ID'",
			"name: 'start', required: false, desc: '开始记录数'", "name: 'limit', required: false, desc: '每次加载记录数'" })
	public ResponseObject call(Map<String, Object> params) {
		ResponseObject ro = ResponseObject.newOkResponse();
		try {
			AppContext app = (AppContext) params.get("caller");
			String sid = params.get("sid").toString();
			UserContext ctx = UserContext.fromSessionId(sid);
			String systemName = params.get("systemName").toString();
			String messageId = (params.get("messageId") == null) ? "" : params.get("messageId").toString();
			// start and limit must arrive as Integer objects, or the cast throws into the catch;
			// limit -1 means no paging.
			int start = (params.get("start") == null) ? 0 : (int) params.get("start");
			int limit = (params.get("limit") == null) ? -1 : (int) params.get("limit");
			String appId = (params.get("appId") == null) ? app.getId() : params.get("appId").toString();
			NotificationAppProfile profile = NotificationAppManager.getProfile(appId, systemName);
			// This early return skips the cache lookup and wraps the system name in brackets in
			// the error text.
			if (profile == null) {
				ro.err("[" + systemName + "]未注册");
				return ro;
			}
			// Messages are looked up by the profile's id together with the session user's uid.
			List<NotificationMessageModel> unreadList = ActiveNotificationMessageCache.loadListOfRegisterTarget(profile.getId(), ctx.getUID());
			List<NotificationMessageModel> list = new ArrayList<NotificationMessageModel>();
			// A non-blank messageId keeps only the messages listed before it: with [a, b, c] and
			// messageId b the result is [a], and an unknown id keeps all three.
			if (!UtilString.isEmptyByTrim(messageId)) {
				for (NotificationMessageModel message : unreadList) {
					if (messageId.equals(message.getId())) {
						break;
					}
					list.add(message);
				}
			} else {
				list = unreadList;
			}
			// Without a positive limit, start is ignored, the whole list is returned, and no
			// start, limit or pageCount fields are set.
			if (limit > 0) {
				Page<NotificationMessageModel> page = new Page<NotificationMessageModel>(start, limit, list);
				list = page.getListModel();
				ro.put("start", page.getStart());
				ro.put("limit", page.getLimit());
				ro.put("pageCount", page.getPageCount());
			}
			ro.put("list", NotificationDataUtil.message2JSONDetailOriginal(list, ctx));
		} catch (Exception e) {
			e.printStackTrace();
			ro.err(e.getMessage());
		}
		return ro;
	}

}
