/*
 * Sends network-app notifications through the notification app's sendMessage ASLP endpoint,
 * calling with the network app's context. Each of the five methods first checks that the
 * notification app exists and is active; if not, nothing is sent and the method reports success.
 * They differ in the systemName label, whether content is a string or a JSONObject serialized with
 * toString, whether sourceId is forwarded, and the return type. The first three return the remote
 * response; the last two return a boolean and only log the response through EngineDebug.
 */
package com.evvalio.apps.network.notification;

import com.evvalio.apps.resource.AppContext;
import com.evvalio.bpms.bpmn.engine.core.EngineDebug;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.sdk.local.SDK;
import com.evvalio.sdk.local.api.AppAPI;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NetworkNotification {
    private static final Logger LOGGER = LoggerFactory.getLogger(NetworkNotification.class);

    /**
     * 简单通知
     *
     * @param sender    发送人ID（个人通知、小组通知）
     * @param targetIds 接收人（个人通知），所在群聊（小组通知）
     * @param content   通知内容
     * @param level     0：不推送(仅通知中心） 1：正常推送 2：强推送
     * @param sourceId  业务数据主键
     */
    public ResponseObject simpleNotificationMessage(String sender, String targetIds, String content, String level, String sourceId) {
        // Stays the OK response when the notification app is absent or inactive, so a skipped send
        // looks the same as a successful one.
        ResponseObject ro = ResponseObject.newOkResponse();
        AppAPI appAPI = SDK.getAppAPI();
        AppContext notificationApp = SDK.getAppAPI().getAppContext("com.evvalio.apps.notification");
        if (notificationApp != null && SDK.getAppAPI().isActive(notificationApp.getId())) {
            String sourceAppId = "com.evvalio.apps.network";

            String aslp = "aslp://com.evvalio.apps.notification/sendMessage";
            Map<String, Object> params = new HashMap<>();
            try {
                params.put("sender", sender);
                params.put("targetIds", targetIds);
                params.put("content", content);
                params.put("level", level);
                params.put("systemName", "工作网络消息提醒");
                // The caller context is the network app looked up by its id, not notificationApp;
                // ro becomes the remote response.
                ro = appAPI.callASLP(appAPI.getAppContext(sourceAppId), aslp, params);
            } catch (Exception e) {
                LOGGER.error("异常信息", e);
                // An exception leaves ro as the initial OK instance, which is then marked as an
                // error with the exception message.
                ro.err(e.getMessage());
            }
        }
        return ro;
    }

    /**
     * 动态简单通知
     *
     * @param sender    发送人ID（个人通知、小组通知）
     * @param targetIds 接收人（个人通知），所在群聊（小组通知）
     * @param content   json串（type\businessId\streamId\streamCommentId\data）
     * @param level     0：不推送(仅通知中心） 1：正常推送 2：强推送
     * @param sourceId  业务数据主键
     */
    public ResponseObject dynamicSimpleNotificationMessage(String sender, String targetIds, String content, String level, String sourceId) {
        ResponseObject ro = ResponseObject.newOkResponse();
        AppAPI appAPI = SDK.getAppAPI();
        AppContext notificationApp = SDK.getAppAPI().getAppContext("com.evvalio.apps.notification");
        if (notificationApp != null && SDK.getAppAPI().isActive(notificationApp.getId())) {
            String sourceAppId = "com.evvalio.apps.network";
            String aslp = "aslp://com.evvalio.apps.notification/sendMessage";
            Map<String, Object> params = new HashMap<>();
            try {
                params.put("sender", sender);
                params.put("targetIds", targetIds);
                // The JSON text is forwarded unparsed; the dynamic formatters in this package read
                // data, streamId and streamCommentId from such text.
                params.put("content", content);
                params.put("level", level);
                params.put("systemName", "工作网络动态消息提醒");
                ro = appAPI.callASLP(appAPI.getAppContext(sourceAppId), aslp, params);
            } catch (Exception e) {
                LOGGER.error("异常信息", e);
                // Same handling as the other methods: the initial OK response becomes an error
                // carrying the exception message.
                ro.err(e.getMessage());
            }
        }
        return ro;
    }

    /**
     * 动态通知
     *
     * @param sender    发送人ID（个人通知、小组通知）
     * @param targetIds 接收人（个人通知），所在群聊（小组通知）
     * @param content   内容（type\businessId\streamId\streamCommentId\data）
     * @param level     0：不推送(仅通知中心） 1：正常推送 2：强推送
     * @param sourceId  业务数据主键
     */
    public ResponseObject dynamicNotification(String sender, String targetIds, JSONObject content, String level, String sourceId) {
        ResponseObject ro = ResponseObject.newOkResponse();
        AppAPI appAPI = SDK.getAppAPI();
        AppContext notificationApp = SDK.getAppAPI().getAppContext("com.evvalio.apps.notification");
        if (notificationApp != null && SDK.getAppAPI().isActive(notificationApp.getId())) {
            String sourceAppId = "com.evvalio.apps.network";
            String aslp = "aslp://com.evvalio.apps.notification/sendMessage";
            Map<String, Object> params = new HashMap<>();
            try {
                params.put("sender", sender);
                params.put("targetIds", targetIds);
                // content is serialized with toString here; a null content throws inside the try
                // and so becomes an error response.
                params.put("content", content.toString());
                params.put("level", level);
                params.put("systemName", "工作网络动态提醒");
                // This is the only method here that forwards sourceId to the notification app.
                params.put("sourceId", sourceId);
                ro = appAPI.callASLP(appAPI.getAppContext(sourceAppId), aslp, params);
            } catch (Exception e) {
                LOGGER.error("异常信息", e);
                ro.err(e.getMessage());
            }
        }
        return ro;
    }

    /**
     * 小组通知
     *
     * @param sender    发送人ID（个人通知、小组通知）
     * @param targetIds 接收人（个人通知），所在群聊（小组通知）
     * @param json      内容（type\businessId\streamId\streamCommentId\data）
     * @param level     0：不推送(仅通知中心） 1：正常推送 2：强推送
     * @param sourceId  业务数据主键
     */
    public boolean complexNotificationMessage(String sender, String targetIds, JSONObject json, String level, String sourceId) {
        AppAPI appAPI = SDK.getAppAPI();
        AppContext notificationApp = SDK.getAppAPI().getAppContext("com.evvalio.apps.notification");
        if (notificationApp == null || !SDK.getAppAPI().isActive(notificationApp.getId())) {
            // True is returned although nothing was sent, so true means no exception was thrown,
            // not that a message was delivered.
            return true;
        }
        String sourceAppId = "com.evvalio.apps.network";
        String aslp = "aslp://com.evvalio.apps.notification/sendMessage";
        Map<String, Object> params = new HashMap<>();
        try {
            params.put("sender", sender);
            params.put("targetIds", targetIds);
            params.put("content", json.toString());
            params.put("level", level);
            params.put("systemName", "小组通知");

            // The remote response is only logged; an error response still leads to true, since
            // only a thrown exception returns false.
            EngineDebug.info(appAPI.callASLP(appAPI.getAppContext(sourceAppId), aslp, params).toString());
        } catch (Exception e) {
            LOGGER.error("异常信息", e);
            // Exceptions are logged and reported as false; no response object reaches the caller.
            return false;
        }
        return true;
    }

    /**
     * 投票通知
     */
    public boolean complexNotificationVoteMessage(String sender, String targetIds, JSONObject json, String level) {
        AppAPI appAPI = SDK.getAppAPI();
        AppContext notificationApp = SDK.getAppAPI().getAppContext("com.evvalio.apps.notification");
        if (notificationApp == null || !SDK.getAppAPI().isActive(notificationApp.getId())) {
            // An absent or inactive notification app returns true without sending.
            return true;
        }
        String sourceAppId = "com.evvalio.apps.network";
        String aslp = "aslp://com.evvalio.apps.notification/sendMessage";
        Map<String, Object> params = new HashMap<>();
        try {
            params.put("sender", sender);
            params.put("targetIds", targetIds);
            params.put("content", json.toString());
            params.put("level", level);
            params.put("systemName", "投票通知");

            // As for group notifications, only an exception yields false; an error response from
            // the remote call is logged and still counts as success.
            EngineDebug.info(appAPI.callASLP(appAPI.getAppContext(sourceAppId), aslp, params).toString());
        } catch (Exception e) {
            LOGGER.error("异常信息", e);
            return false;
        }
        return true;
    }
}
