/*
 * Maps the notification app's web requests to handlers that each return a string. Some handlers
 * return an HTML page merged from a template. Others return a response produced by a
 * NotificationWeb built from the caller's context on each request. Only the manage and center
 * pages check rights in this class, and both accept a management-app grant in place of an
 * administrator check. The sound-tip switch lives in one user-profile schema entry under the fixed
 * owner "admin", which settingSoundTips writes and gotoManage reads, so it is one shared setting
 * rather than a per-user one. The class holds no fields, so calls do not share state.
 */
package com.evvalio.apps.notification;

import com.evvalio.apps.notification.web.NotificationWeb;
import com.evvalio.bpms.commons.amc.AMCAPIManager;
import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.commons.security.mgtgrade.util.GradeSecurityUtil;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.bind.annotation.Controller;
import com.evvalio.bpms.server.bind.annotation.Mapping;
import com.evvalio.i18n.I18nRes;
import com.evvalio.sdk.local.SDK;
import com.evvalio.sdk.local.api.PermAPI;
import com.evvalio.sdk.local.api.PortalAPI;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

@Controller
public class NotificationController {

    /**
     * Admin page, open to a super master or to a user granted management of this app. Anyone else
     * gets the error template with a message saying administrator rights are missing.
     */
    @Mapping("com.evvalio.apps.notification_manage")
    public String gotoManage(UserContext ctx, String sid) {
        Map<String, Object> result = new HashMap<>();
        boolean isSuperMaster = GradeSecurityUtil.isSuperMaster(ctx.getUID());
        if(isSuperMaster || AMCAPIManager.isManagementApp("com.evvalio.apps.notification", ctx.getUID())) {
            result.put("sid", sid);
            result.put("uid", ctx.getUID());
            PortalAPI portalApi = SDK.getPortalAPI();
            // Reads the same app, owner and key that settingSoundTips writes, so a saved switch
            // shows up here.
            JSONObject soundTipJson = portalApi.queryUserProfileSchema("com.evvalio.apps.notification", "admin", "notificationSoundTips");
            // Defaults to on. A missing profile entry or a missing soundTips key leaves true,
            // while a stored {"soundTips": false} turns it off.
            boolean soundTips = true;
            if(soundTipJson != null) {
                if(soundTipJson.get("soundTips") != null) {
                    soundTips = soundTipJson.getBoolean("soundTips");
                }
            }
            result.put("soundTips", soundTips);

            // The manage template receives sid, uid and soundTips.
            return HtmlPageTemplate.merge("com.evvalio.apps.notification", "notification.manage.html", result);
        }
        result.put("msg", "没有系统管理员权限，无法访问该功能");
        return HtmlPageTemplate.merge("com.evvalio.apps.notification", "notification.error.html", result);
    }

    /**
     * Notification center, open to any caller. messageId goes to the template unchanged, and the
     * add-on entry passes an empty one.
     */
    @Mapping("com.evvalio.apps.notification_center")
    public String gotoNotificationCenter(UserContext ctx, String sid, String messageId) {
        Map<String, Object> result = new HashMap<>();
        result.put("sid", sid);
        result.put("uid", ctx.getUID());
        result.put("messageId", messageId);
        boolean isManager = false;
        PermAPI permApi = SDK.getPermAPI();
        // A system administrator, or else a user granted management of the app, gets the manage
        // entry in the page.
        isManager = permApi.isSystemAdministrator(ctx.getUID());
        if(isManager || AMCAPIManager.isManagementApp("com.evvalio.apps.notification", ctx.getUID())) {
            // The span's title is this app's localized label from I18nRes, so the template only
            // has to insert the ready markup.
            result.put("notificationManager",
                    "<span id=\"notificationManage\" class=\"notification-manage\" title=\"" + I18nRes.findValue("com.evvalio.apps.notification", "通知管理") + "\"></span>");
        } else {
            // An empty string instead of no key, so the notificationManager key is set in both
            // branches.
            result.put("notificationManager", "");
        }

        return HtmlPageTemplate.merge("com.evvalio.apps.notification", "notification.center.html", result);
    }

    @Mapping("com.evvalio.apps.notification_load_register_apps")
    public String loadRegisterApps(UserContext ctx, String sid) {
        // This handler and those after it build a fresh NotificationWeb from the request's context
        // and return its string result as is.
        NotificationWeb web = new NotificationWeb(ctx);
        return web.loadRegisterApps();
    }

    @Mapping("com.evvalio.apps.notification_load_org_tree")
    public String loadOrgTree(UserContext ctx, String id, String type) {
        NotificationWeb web = new NotificationWeb(ctx);
        return web.loadOrgTree();
    }

    @Mapping("com.evvalio.apps.notification_send_message")
    public String sendNotificationMessage(UserContext ctx, String targetId, String notifyContent, String notifyLevel) {
        // targetId, notifyContent and notifyLevel are forwarded exactly as received, with no
        // checks made here.
        NotificationWeb web = new NotificationWeb(ctx);
        return web.sendNotificationMessage(targetId, notifyContent, notifyLevel);
    }

    /**
     * Stores the shared sound-tip switch and answers with an ok response, which becomes an error
     * if the save reports failure.
     */
    @Mapping("com.evvalio.apps.notification_setting_sound_tips")
    public String settingSoundTips(UserContext ctx, boolean isTips) {
        ResponseObject result = ResponseObject.newOkResponse();
        PortalAPI portalApi = SDK.getPortalAPI();
        // Uses the net.sf.json form of the profile API, unlike gotoManage's fastjson read; this
        // same object is then passed to setUserProfileSchema.
        net.sf.json.JSONObject soundTipJson = portalApi.getUserProfileSchema("com.evvalio.apps.notification", "admin", "notificationSoundTips");
        // A first save starts from an empty object. Otherwise any other keys already in the entry
        // are kept and only soundTips is overwritten.
        if(soundTipJson == null) {
            soundTipJson = new net.sf.json.JSONObject();
        }
        soundTipJson.put("soundTips", isTips);
        // A false return marks the response as failed with an error message. A true return leaves
        // the ok response.
        boolean bool = portalApi.setUserProfileSchema("com.evvalio.apps.notification", "admin", "notificationSoundTips", soundTipJson);
        if(!bool) {
            result.err("操作失败");
        }
        return result.toString();
    }

    @Mapping("com.evvalio.apps.notification_change_server_status")
    public String settingServerStatus(UserContext ctx, String registerId, boolean isClose) {
        // This handler and the next two each pass a registerId and one boolean switch straight
        // through.
        NotificationWeb web = new NotificationWeb(ctx);
        return web.changeServerStatus(registerId, isClose);
    }

    @Mapping("com.evvalio.apps.notification_change_server_important_status")
    public String settingServerIsImportantStatus(UserContext ctx, String registerId, boolean isImportant) {
        NotificationWeb web = new NotificationWeb(ctx);
        return web.changeServerImportantStatus(registerId, isImportant);
    }

    @Mapping("com.evvalio.apps.notification_change_server_store_status")
    public String changeServerStoreStatus(UserContext ctx, String registerId, boolean isStore) {
        NotificationWeb web = new NotificationWeb(ctx);
        return web.changeServerStoreStatus(registerId, isStore);
    }

    @Mapping("com.evvalio.apps.notification_load_notification_message")
    public String loadUnreadMessage(UserContext ctx, String sid, boolean readed, int start, int limit) {
        NotificationWeb web = new NotificationWeb(ctx);
        // readed, start and limit are forwarded unchanged.
        return web.loadUnreadMessage(readed, start, limit);
    }

    @Mapping("com.evvalio.apps.notification_read_message")
    public String readMessage(UserContext ctx, String id, String registerId) {
        NotificationWeb web = new NotificationWeb(ctx);
        return web.readMessage(id, registerId);
    }

    @Mapping("com.evvalio.apps.notification_read_all_message")
    public String readAllMessage(UserContext ctx, String id, String registerId) {
        NotificationWeb web = new NotificationWeb(ctx);
        // Receives the same id and registerId parameters as readMessage and forwards both.
        return web.readAllMessage(id, registerId);
    }

    @Mapping("com.evvalio.apps.notification_load_message_detail")
    public String loadDetailMessage(UserContext ctx, String sid, String id, String registerId, boolean readed) {
        NotificationWeb web = new NotificationWeb(ctx);
        return web.loadDetailMessage(id, registerId, readed);
    }

    @Mapping("com.evvalio.apps.notification_load_unread_msg_amount")
    public String loadUnReadMsgAmount(UserContext ctx, String sid) {
        NotificationWeb web = new NotificationWeb(ctx);
        return web.loadUnReadMsgAmount();
    }

    @Mapping("com.evvalio.apps.notification_load_unread_msg")
    public String loadUnReadMsg(UserContext ctx, String sid) {
        NotificationWeb web = new NotificationWeb(ctx);
        return web.loadUnReadMsg();
    }

}
