/*
 * Marks as read the cached messages of one app whose source id matches any of the comma-separated
 * "sourceId" values. The app id comes from the "appId" parameter, or from the calling app when
 * that parameter is absent. Every requested source id is checked against every cached message of
 * that app, and each match is read through the web layer one message at a time. Errors are printed
 * and reported on the response.
 */
package com.evvalio.apps.notification.aslp;

import com.evvalio.apps.notification.cache.ActiveNotificationMessageCache;
import com.evvalio.apps.notification.model.NotificationMessageModel;
import com.evvalio.apps.notification.web.NotificationWeb;
import com.evvalio.apps.resource.AppContext;
import com.evvalio.apps.resource.interop.aslp.ASLP;
import com.evvalio.apps.resource.interop.aslp.Meta;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.UtilString;

import java.util.List;
import java.util.Map;

public class ReadMessageBySourceId implements ASLP {

    @Override
    @Meta(parameter = {"name: 'sourceId', required: true, desc:'来源ID，例如动态ID，多个以逗号隔开'",
            "name: 'appId', required: false, desc:'应用ID，注册系统名的应用ID，如果未给定，默认为当前请求的appId'"})
    public ResponseObject call(Map<String, Object> params) {
        ResponseObject ro = ResponseObject.newOkResponse();
        try {
            AppContext app = (AppContext) params.get("caller");
            String sid = null;
            // Only a missing or null "appId" falls back to the caller's id; an empty string is
            // kept as given.
            String appId = params.get("appId") == null ? app.getId() : params.get("appId").toString();
            UserContext ctx = null;
            if (!UtilString.isEmpty(sid)) {
                ctx = UserContext.fromSessionId(sid);
            }
            NotificationWeb web = new NotificationWeb(ctx);
            // Get the incoming parameter
            String sourceId = params.get("sourceId").toString();
            String[] sourceIds = sourceId.split(",");
            List<NotificationMessageModel> unreadList = ActiveNotificationMessageCache.loadListOfAppId(appId);
            for (String id : sourceIds) {
                for (NotificationMessageModel msg : unreadList) {
                    // A message whose source id is null never matches, since equals is called on
                    // the requested id.
                    if (id.equals(msg.getSourceId()))
                        web.readMsg(msg.getId());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            ro.err(e.getMessage());
        }
        return ro;
    }
}
