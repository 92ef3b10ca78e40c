package com.evvalio.apps.notification.aslp;

import com.evvalio.apps.notification.cache.ActiveNotificationMessageCache;
import com.evvalio.apps.notification.model.NotificationMessageModel;
import com.evvalio.apps.notification.util.NotificationDataUtil;
import com.evvalio.apps.notification.util.Page;
import com.evvalio.apps.resource.interop.aslp.ASLP;
import com.evvalio.apps.resource.interop.aslp.Meta;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.sdk.local.SDK;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class QueryUnreadMessage implements ASLP {

	public QueryUnreadMessage() {

	}

	@Override
	@Meta(parameter = { "name: 'messageId', required: false, desc:'消息ID'", "name: 'start', required: false, desc: '开始记录数'", "name: 'limit', required: false, desc: '每次加载记录数'" })
	public ResponseObject call(Map<String, Object> params) {
		ResponseObject ro = ResponseObject.newOkResponse();
		try {
			String sid = params.get("sid").toString();
			UserContext ctx = UserContext.fromSessionId(sid);
			boolean isMobile = ctx.isMobileClient();
			String messageId = (params.get("messageId") == null) ? "" : params.get("messageId").toString();
			int start = (params.get("start") == null) ? 0 : (int) params.get("start");
			int limit = (params.get("limit") == null) ? -1 : (int) params.get("limit");
			List<NotificationMessageModel> unreadList = ActiveNotificationMessageCache.loadListOfTarget(ctx.getUID());
			List<NotificationMessageModel> list = new ArrayList<NotificationMessageModel>();
			if (!UtilString.isEmpty(messageId)) {
				for (NotificationMessageModel message : unreadList) {
					if (messageId.equals(message.getId())) {
						break;
					}
					list.add(message);
					start += list.size();
				}
			} else {
				list = unreadList;
			}
			if (limit > 0) {
				Page<NotificationMessageModel> page = new Page<NotificationMessageModel>(start, limit, list);
				list = page.getListModel();
				int i = 0;
				for (Iterator<NotificationMessageModel> iter = list.iterator(); iter.hasNext();) {
					NotificationMessageModel nmodel = iter.next();
					if (isMobile && !nmodel.isToMobile()) {
						i++;
						iter.remove();
					}
				}
				ro.put("start", page.getStart());
				ro.put("limit", page.getLimit() - i);
				ro.put("pageCount", page.getPageCount());
			} else {
				for (Iterator<NotificationMessageModel> iter = list.iterator(); iter.hasNext();) {
					NotificationMessageModel nmodel = iter.next();
					if (isMobile && !nmodel.isToMobile()) {
						iter.remove();
					}
				}
			}
			ro.put("list", NotificationDataUtil.message2JSONDetailOriginal(list, ctx));
			// 附带返回最近的已读消息，条数由mobileSyncCount配置
			params.remove("messageId");
			params.put("start", 0);
			params.put("limit", Integer.parseInt(SDK.getAppAPI().getProperty("com.evvalio.apps.notification", "mobileSyncCount")));
			ResponseObject ro2 = new QueryReadedMessage().call(params);
			ro.put("syncList", ro2.get("list"));
		} catch (Exception e) {
			e.printStackTrace();
			ro.err(e.getMessage());
		}
		return ro;
	}

}
