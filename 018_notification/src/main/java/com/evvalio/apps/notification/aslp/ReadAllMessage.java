/*
 * Marks as read every message the active-message cache holds for the user behind the "sid" session
 * parameter. Both entry points resolve the session to a user, collect the ids of that user's
 * cached messages and pass the whole list to the message DAO in one call. They differ only in
 * which DAO method receives the list. Any exception, including a missing "sid", is printed and
 * reported as an error on the response.
 */
package com.evvalio.apps.notification.aslp;

import com.evvalio.apps.notification.cache.ActiveNotificationMessageCache;
import com.evvalio.apps.notification.dao.NotificationMessageDao;
import com.evvalio.apps.notification.model.NotificationMessageModel;
import com.evvalio.apps.resource.interop.aslp.ASLP;
import com.evvalio.apps.resource.interop.aslp.Meta;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.server.UserContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ReadAllMessage implements ASLP {

    @Override
    @Meta(parameter = {})
    public ResponseObject call(Map<String, Object> params) {
        // The response starts as OK and is returned unchanged on success; only the catch block
        // switches it to an error.
        ResponseObject ro = ResponseObject.newOkResponse();
        try {
            // A missing "sid" key makes toString throw, which ends in the catch below.
            String sid = params.get("sid").toString();
            // Judge whether the session is vaild.
            UserContext ctx = UserContext.fromSessionId(sid);
            // Query unread messages
            List<NotificationMessageModel> unreadList = ActiveNotificationMessageCache.loadListOfTarget(ctx.getUID());
            List<String> unreadIds = new ArrayList<String>();
            for (NotificationMessageModel model : unreadList) {
                unreadIds.add(model.getId());
            }
            // The DAO is called even when the user has no cached messages, with an empty list.
            new NotificationMessageDao().readMessages(unreadIds);
        } catch (Exception e) {
            e.printStackTrace();
            ro.err(e.getMessage());
        }
        return ro;
    }

    @Meta(parameter = {})
    public ResponseObject callAll(Map<String, Object> params) {
        ResponseObject ro = ResponseObject.newOkResponse();
        try {
            String sid = params.get("sid").toString();
            // Judge whether the session is vaild.
            UserContext ctx = UserContext.fromSessionId(sid);
            // Same lookup as in call, so both methods act on exactly the same set of ids.
            List<NotificationMessageModel> unreadList = ActiveNotificationMessageCache.loadListOfTarget(ctx.getUID());
            List<String> unreadIds = new ArrayList<String>();
            for (NotificationMessageModel model : unreadList) {
                unreadIds.add(model.getId());
            }
            new NotificationMessageDao().readAllMessages(unreadIds);
        } catch (Exception e) {
            e.printStackTrace();
            ro.err(e.getMessage());
        }
        return ro;
    }
}
