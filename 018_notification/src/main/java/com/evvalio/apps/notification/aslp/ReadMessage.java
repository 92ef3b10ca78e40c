/*
 * Marks one or several messages as read for the session's user, taking their ids as a
 * comma-separated "messageId" string. A single id goes through the web layer, and the message it
 * returns is added to the response as detail JSON. Several ids are first filtered against the
 * user's cached messages and then read in one DAO batch, with nothing added to the response.
 * Errors are printed and reported on the response.
 */
package com.evvalio.apps.notification.aslp;

import com.evvalio.apps.notification.cache.ActiveNotificationMessageCache;
import com.evvalio.apps.notification.dao.NotificationMessageDao;
import com.evvalio.apps.notification.model.NotificationMessageModel;
import com.evvalio.apps.notification.util.NotificationDataUtil;
import com.evvalio.apps.notification.web.NotificationWeb;
import com.evvalio.apps.resource.interop.aslp.ASLP;
import com.evvalio.apps.resource.interop.aslp.Meta;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.server.UserContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class ReadMessage implements ASLP {

    @Override
    @Meta(parameter = {"name: 'messageId', required: true, desc:'消息ID'"})
    public ResponseObject call(Map<String, Object> params) {
        ResponseObject ro = ResponseObject.newOkResponse();
        try {
            String sid = params.get("sid").toString();
            // Judge whether the session is vaild.
            UserContext ctx = UserContext.fromSessionId(sid);
            // Get the incoming parameter
            String messageIds = params.get("messageId").toString();
            // For example "a,b,c" gives three ids and takes the batch branch; an empty string
            // splits to one empty id and takes the single path.
            String[] ids = messageIds.split(",");
            // A value of only commas, such as ",,", splits to zero ids because trailing empties
            // are dropped, so neither branch runs and a bare OK is returned.
            if (ids.length == 1) {
                String messageId = ids[0];
                NotificationWeb web = new NotificationWeb(ctx);
                NotificationMessageModel message = web.readMsg(messageId);
                // When readMsg yields null, no detail is added and the response stays a bare OK.
                if (message != null) {
                    ro.put("message", NotificationDataUtil.message2JSONDetailOriginal(message, ctx));
                }
            } else if (ids.length > 1) {
                List<String> requestedIds = Arrays.asList(ids);
                List<NotificationMessageModel> unreadList = ActiveNotificationMessageCache.loadListOfTarget(ctx.getUID());
                List<String> unreadIds = new ArrayList<String>();
                for (NotificationMessageModel model : unreadList) {
                    // Requested ids with no cached entry for this user are skipped, so the batch
                    // holds only ids found in the user's cache.
                    if (requestedIds.contains(model.getId())) {
                        unreadIds.add(model.getId());
                    }
                }
                new NotificationMessageDao().readMessages(unreadIds);
            }
        } catch (Exception e) {
            e.printStackTrace();
            ro.err(e.getMessage());
        }
        return ro;
    }
}
