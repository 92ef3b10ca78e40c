/*
 * Returns the session user's read messages, taken from the history cache ordered by read time,
 * optionally anchored at a message id and paged by start and limit. Mobile clients only receive
 * messages flagged for mobile. The paging fields start, limit and pageCount are returned next to
 * the list only when limit is positive.
 */
package com.evvalio.apps.notification.aslp;

import com.evvalio.apps.notification.cache.HistoryNotificationMessageCache;
import com.evvalio.apps.notification.model.NotificationMessageModel;
import com.evvalio.apps.notification.util.NotificationDataUtil;
import com.evvalio.apps.notification.util.Page;
import com.evvalio.apps.resource.interop.aslp.ASLP;
import com.evvalio.apps.resource.interop.aslp.Meta;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.UtilString;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class QueryReadedMessage implements ASLP {

	public QueryReadedMessage() {

	}

	@Override
	@Meta(parameter = { "name: 'messageId', required: false, desc:'起始消息ID。messageId不为空，start为0时，代表获取messageId之后插入的所有最新消息；start大于0时，代表以获取以messageId为起始点start条之前的数据'",
			"name: 'start', required: false, desc: '从第几条开始'",
			"name: 'limit', required: false, desc: '每次加载记录数'" })
	public ResponseObject call(Map<String, Object> params) {
		ResponseObject ro = ResponseObject.newOkResponse();
		try {
			String sid = params.get("sid").toString();
			UserContext ctx = UserContext.fromSessionId(sid);
			boolean isMobile = ctx.isMobileClient();
			String messageId = (params.get("messageId") == null) ? "" : params.get("messageId").toString();
			// start and limit must arrive as Integer objects; any other type fails the cast and
			// lands in the catch. A limit of -1 means no paging.
			int start = (params.get("start") == null) ? 0 : (int) params.get("start");
			int limit = (params.get("limit") == null) ? -1 : (int) params.get("limit");
			List<NotificationMessageModel> readedList = HistoryNotificationMessageCache.loadListOfTargetByReadTime(ctx.getUID());
			List<NotificationMessageModel> list = new ArrayList<NotificationMessageModel>();
			if (!UtilString.isEmpty(messageId)) {
				// With a positive start, the loop only counts the messages ahead of messageId;
				// start is shifted by that count and the full read list is paged. For example,
				// start 10 with 3 messages before the anchor pages from 13.
				if (start > 0) {
					// 获取messageId之前的start条数据
					for (NotificationMessageModel message : readedList) {
						if (messageId.equals(message.getId())) {
							break;
						}
						list.add(message);
					}
					start += list.size();
					list = readedList;
				} else {
					// 获取messageId之后的全部最新数据
					for (NotificationMessageModel message : readedList) {
						if (messageId.equals(message.getId())) {
							break;
						}
						list.add(message);
					}
				}
			} else {
				list = readedList;
			}
			if (limit > 0) {
				Page<NotificationMessageModel> page = new Page<NotificationMessageModel>(start, limit, list);
				list = page.getListModel();
				int i = 0;
				for (Iterator<NotificationMessageModel> iter = list.iterator(); iter.hasNext();) {
					NotificationMessageModel nmodel = iter.next();
					// Mobile filtering runs after paging, so a page can hold fewer than limit
					// items; i counts the removals.
					if (isMobile && !nmodel.isToMobile()) {
						i++;
						iter.remove();
					}
				}
				ro.put("start", page.getStart());
				// The reported limit drops by the removed count, for example limit 10 with 2
				// non-mobile messages removed reports 8.
				ro.put("limit", page.getLimit() - i);
				ro.put("pageCount", page.getPageCount());
			} else {
				// Without paging, the same mobile filter runs over the whole list.
				for (Iterator<NotificationMessageModel> iter = list.iterator(); iter.hasNext();) {
					NotificationMessageModel nmodel = iter.next();
					if (isMobile && !nmodel.isToMobile()) {
						iter.remove();
					}
				}
			}
			ro.put("list", NotificationDataUtil.message2JSONDetailOriginal(list, ctx));
		} catch (Exception e) {
			e.printStackTrace();
			ro.err(e.getMessage());
		}
		return ro;
	}

}
