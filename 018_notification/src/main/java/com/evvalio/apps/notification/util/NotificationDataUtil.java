/*
 * Turns notification registrations and messages into fastjson objects for display, and reads the
 * history size limit from the app's properties. Registration JSON joins each profile with message
 * counts from the history and active caches and with its configuration flags. Message JSON starts
 * from a full serialization of the model, then adds localized system names, icons and formatted
 * times. The detail forms also add content, rendered directly or by the registration's formatter
 * class, with button actions run through the rule API and owner details taken from the
 * organization API. formaterAtSomeone escapes content with Html.escape and wraps mentioned users
 * in profile spans.
 */
package com.evvalio.apps.notification.util;

import com.evvalio.apps.notification.cache.ActiveNotificationMessageCache;
import com.evvalio.apps.notification.cache.HistoryNotificationMessageCache;
import com.evvalio.apps.notification.cache.NotificationCfgCache;
import com.evvalio.apps.notification.dao.NotificationMessageDao;
import com.evvalio.apps.notification.extend.NotificationAppManager;
import com.evvalio.apps.notification.extend.NotificationAppProfile;
import com.evvalio.apps.notification.model.NotificationCfgModel;
import com.evvalio.apps.notification.model.NotificationMessageModel;
import com.evvalio.bpms.commons.htmlframework.ReplaceKey;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.org.cache.UserCache;
import com.evvalio.bpms.org.model.DepartmentModel;
import com.evvalio.bpms.org.model.UserModel;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.ClassReflect;
import com.evvalio.bpms.util.Html;
import com.evvalio.bpms.util.UtilDate;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.i18n.I18nRes;
import com.evvalio.sdk.local.SDK;
import com.evvalio.sdk.local.api.ORGAPI;
import com.evvalio.sdk.local.api.PortalAPI;
import com.evvalio.sdk.local.api.RuleAPI;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.lang.reflect.Method;
import java.util.List;

public class NotificationDataUtil {
    public static int maxHistoryCount(){
        // A blank property silently keeps the default of 100000. A non-integer such as "10k" is
        // logged and also keeps the default.
        String maxHistoryMessageStr = SDK.getAppAPI().getProperty("com.evvalio.apps.notification", "maxHistoryMessage");
        int maxHistoryMessage = 100000;
        if (!UtilString.isEmpty(maxHistoryMessageStr)) {
            try {
                maxHistoryMessage = Integer.parseInt(maxHistoryMessageStr);
            } catch (Exception e) {
                SDK.getAppAPI().err(SDK.getAppAPI().getAppContext("com.evvalio.apps.notification"),"参数[maxHistoryMessage]设置的值非法，未生效");
            }
        }
        return maxHistoryMessage;
    }

    /**
     * Produces one object per profile, in list order.
     */
    public static JSONArray record2JSON(List<NotificationAppProfile> list, UserContext context) {
        JSONArray array = new JSONArray();
        for (NotificationAppProfile profile : list) {
            array.add(record2JSON(profile, context));
        }
        return array;
    }

    /**
     * When the profile has no icon, the app's getIcon64Url for this user is used instead.
     */
    public static JSONObject record2JSON(NotificationAppProfile profile, UserContext context) {
        JSONObject json = new JSONObject();
        json.put("id", profile.getId());
        json.put("appId", profile.getAppContext().getId());
        json.put("systemName", I18nRes.findValue("com.evvalio.apps.notification", profile.getSystemName()));
        if (UtilString.isEmpty(profile.getIcon())) {
            json.put("icon", profile.getAppContext().getIcon64Url(context));
        } else {
            json.put("icon", profile.getIcon());
        }
        // Counts are looked up by registration id, the same key that messages carry as registerId.
        json.put("historyCounts", HistoryNotificationMessageCache.getCountsOfRegister(profile.getId()));
        json.put("activeCounts", ActiveNotificationMessageCache.getCountsOfRegister(profile.getId()));
        // Without a stored config, every flag reports false.
        NotificationCfgModel cfg = NotificationCfgCache.getModel(profile.getId());
        if (cfg != null) {
            json.put("isClose", cfg.isClose());
            json.put("isImportant", cfg.isImportant());
            json.put("isStore", cfg.isStore());
        } else {
            json.put("isClose", false);
            json.put("isImportant", false);
            json.put("isStore", false);
        }

        return json;
    }

    public static JSONArray message2JSON(List<NotificationMessageModel> list, UserContext context) {
        JSONArray array = new JSONArray();
        for (NotificationMessageModel model : list) {
            array.add(message2JSON(model, context));
        }
        return array;
    }

    public static JSONObject message2JSON(NotificationMessageModel model, UserContext context) {
        // Round-tripping through a JSON string gives a mutable copy holding every serialized model
        // field. The puts below then override some of those fields, such as createTime.
        JSONObject json = JSONObject.parseObject(JSON.toJSONString(model));
        NotificationCfgModel cfg = NotificationCfgCache.getModel(model.getRegisterId());
        // hasImportant is always true; isImportant follows the config and defaults to false.
        if (cfg != null && cfg.isImportant()) {
            json.put("hasImportant", true);
            json.put("isImportant", true);
        } else {
            json.put("hasImportant", true);
            json.put("isImportant", false);
        }
        if (model.getCreateTime() != null) {
            // Replaces the raw createTime with the alias form from UtilDate.
            json.put("createTime", UtilDate.getAliasDatetime(model.getCreateTime()));
        }
        if (model.getReadTime() != null) {
            json.put("readTime", DateUtils.formatDateTime(model.getReadTime().getTime()));
        }

        // A message whose registration is gone keeps its serialized fields but gets no systemName
        // or icon.
        NotificationAppProfile profile = NotificationAppManager.getProfile(model.getRegisterId());
        if (profile != null) {
            json.put("systemName", I18nRes.findValue("com.evvalio.apps.notification", profile.getSystemName()));
            if (UtilString.isEmpty(profile.getIcon())) {
                json.put("icon", profile.getAppContext().getIcon64Url(context));
            } else {
                json.put("icon", profile.getIcon());
            }
        }
        return json;
    }

    /**
     * A message that fails to convert is printed to stderr and left out, so the result can be
     * shorter than the input list.
     */
    public static JSONArray message2JSONDetail(List<NotificationMessageModel> list, UserContext context) throws Exception {
        JSONArray array = new JSONArray();
        for (NotificationMessageModel model : list) {
            try {
                array.add(message2JSONDetail(model, context));
            }catch (Exception e){
                e.printStackTrace(System.err);
            }
        }
        return array;
    }

    /**
     * Besides building JSON, this can delete data: an unregistered message older than twelve hours
     * is removed before the exception is thrown.
     */
    public static JSONObject message2JSONDetail(NotificationMessageModel model, UserContext context) throws Exception {
        JSONObject json = JSONObject.parseObject(JSON.toJSONString(model));
        NotificationAppProfile profile = NotificationAppManager.getProfile(model.getRegisterId());
        boolean isDeleted=false;
        if (profile == null) {
            // 消息创建超过12小时且注册配置不存在，则做删除处理
            if((System.currentTimeMillis()-model.getCreateTime().getTime())>12*60*60*1000){
                // The threshold is 43,200,000 ms. With no registration, a message created 13 hours
                // ago is deleted here, while one created 2 hours ago is kept and only reported by
                // the exception below.
                new NotificationMessageDao().delete(model.getId());
                isDeleted=true;
            }
            throw new Exception("未找到通知消息的注册配置"+(isDeleted?"[垃圾删除]":"")+"["+model.getAppId()+"/"+model.getNotifyContent()+"/]");
        }
        // Without a formatter, the stored content is looked up as a process title, then its I18N
        // tags are replaced for the registering app. formaterAtSomeone comes last because it
        // escapes the text and then adds span markup.
        if (UtilString.isEmpty(profile.getFormatter())) {
            String notifyContent = model.getNotifyContent();
            notifyContent= I18nRes.findValueByProcessTitle(context.getLanguage(),notifyContent);
            notifyContent=ReplaceKey.replaceI18NTag(profile.getAppContext().getId(),context.getLanguage(),notifyContent,"<I18N#");
            notifyContent=formaterAtSomeone(notifyContent);
            json.put("content",notifyContent );
        } else if (!UtilString.isEmpty(profile.getFormatter())) {
            String formatter = profile.getFormatter();
            // The formatter class is resolved by name for the registering app id, and a fresh
            // instance is created for every message.
            Class mainClass = ClassReflect.forName(formatter, profile.getAppContext().getId());
            Method execute = mainClass.getMethod("parser", UserContext.class, String.class);
            ResponseObject ro = (ResponseObject) execute.invoke(mainClass.newInstance(), context, model.getNotifyContent());
            // A missing photo or content from the parser becomes an empty string, so the content
            // steps below never receive null.
            String photo = (ro.get("photo") == null ? "" : ro.get("photo").toString());
            String notifyContent=(ro.get("content") == null ? "" : ro.get("content").toString());

            notifyContent= I18nRes.findValueByProcessTitle(context.getLanguage(),notifyContent);
            notifyContent=ReplaceKey.replaceI18NTag(profile.getAppContext().getId(),context.getLanguage(),notifyContent,"<I18N#");
            notifyContent=formaterAtSomeone(notifyContent);
            json.put("content",notifyContent );
            // The parser's photo is used only for messages without an owner. Owned messages get
            // the owner's photo further down.
            if (UtilString.isEmpty(model.getOwnerId())) {
                if (!UtilString.isEmpty(photo)) {
                    json.put("photo", photo);
                }
            }
            JSONArray buttons = new JSONArray();
            // Serializing and reparsing turns whatever the parser stored under buttons into a
            // JSONArray. When that parse yields null, no buttons key is written.
            JSONArray btns = JSONArray.parseArray(JSON.toJSONString(ro.get("buttons")));
            if (btns != null) {
                int len = btns.size();
                for (int i = 0; i < len; i++) {
                    JSONObject btn = btns.getJSONObject(i);
                    // Only buttons with a non-null action have the action evaluated as an
                    // at-script for this user and the name localized. Other buttons are passed on
                    // unchanged.
                    if (btn.get("action") != null) {
                        RuleAPI ruleApi = SDK.getRuleAPI();
                        btn.put("action", ruleApi.executeAtScript(btn.getString("action"), context));
                        btn.put("name",I18nRes.findValue("com.evvalio.apps.notification",btn.getString("name")));
                    }
                    buttons.add(btn);
                }
                json.put("buttons", buttons);
            }
        }
        // Owner details overwrite any parser photo. The owner must be present in UserCache and the
        // department must resolve, because both results are dereferenced.
        if (!UtilString.isEmpty(model.getOwnerId())) {
            PortalAPI portalApi = SDK.getPortalAPI();
            ORGAPI orgApi = SDK.getORGAPI();
            json.put("photo", portalApi.getUserPhoto(context, model.getOwnerId()));
            json.put("userName", orgApi.getUserNames(model.getOwnerId()));
            UserModel user = UserCache.getModel(model.getOwnerId());
            DepartmentModel dept = orgApi.getDepartmentById(user.getDepartmentId());
            json.put("departmentName", dept.getName());
        }
        if (model != null) {
            // isImportant is false unless a config exists and marks the registration important.
            // Unlike message2JSON, no hasImportant key is added.
            NotificationCfgModel cfg = NotificationCfgCache.getModel(model.getRegisterId());
            boolean isImportant = false;
            if (cfg != null) {
                isImportant = cfg.isImportant();
            }
            json.put("isImportant", isImportant);
        }
        if (model.getCreateTime() != null) {
            // createDate carries the epoch milliseconds alongside the alias text in createTime.
            json.put("createDate", model.getCreateTime().getTime());
            json.put("createTime", UtilDate.getAliasDatetime(model.getCreateTime()));
        }
        if (model.getReadTime() != null) {
            json.put("readTime", DateUtils.formatDateTime(model.getReadTime().getTime()));
        }

        if (profile != null) {
            json.put("systemName", I18nRes.findValue("com.evvalio.apps.notification" ,profile.getSystemName()));
            if (UtilString.isEmpty(profile.getIcon())) {
                json.put("icon", profile.getAppContext().getIcon64Url(context));
            } else {
                json.put("icon", profile.getIcon());
            }
        }
        return json;
    }


    /**
     * Failed messages are printed and dropped, the same as in message2JSONDetail.
     */
    public static JSONArray message2JSONDetailOriginal(List<NotificationMessageModel> list, UserContext context) throws Exception {
        JSONArray array = new JSONArray();
        for (NotificationMessageModel model : list) {
            try {
                array.add(message2JSONDetailOriginal(model, context));
            }catch (Exception e){
                e.printStackTrace(System.err);
            }
        }
        return array;
    }


    /**
     * Unlike message2JSONDetail, a missing registration never deletes the message, and content is
     * neither escaped nor mention-wrapped. Names also keep their stored form: systemName is not
     * localized and button names are left as given.
     */
    public static JSONObject message2JSONDetailOriginal(NotificationMessageModel model, UserContext context) throws Exception {
        JSONObject json = JSONObject.parseObject(JSON.toJSONString(model));
        NotificationAppProfile profile = NotificationAppManager.getProfile(model.getRegisterId());
        if (profile == null) {
            throw new Exception(I18nRes.findValue("_bpm.portal","未找到通知消息注册信息"));
        }
        if (UtilString.isEmpty(profile.getFormatter())) {
            String notifyContent = model.getNotifyContent();
            // With no user context, the I18N tags stay in the content.
            if (context != null) {
                notifyContent=ReplaceKey.replaceI18NTag(profile.getAppContext().getId(),context.getLanguage(),notifyContent,"<I18N#");
            }
            json.put("content",notifyContent );
        } else if (!UtilString.isEmpty(profile.getFormatter())) {
            String formatter = profile.getFormatter();
            Class mainClass = ClassReflect.forName(formatter, profile.getAppContext().getId());
            Method execute = mainClass.getMethod("parser", UserContext.class, String.class);
            ResponseObject ro = (ResponseObject) execute.invoke(mainClass.newInstance(), context, model.getNotifyContent());
            // Only a successful parser result is rendered, and in that case buttons is always
            // written, as an empty array when the parser gave none. On failure the parser's
            // message becomes the content and no buttons key is added.
            if (ro.isOk()) {
                String notifyContent = ro.get("content").toString();
                notifyContent=ReplaceKey.replaceI18NTag(profile.getAppContext().getId(),context.getLanguage(),notifyContent,"<I18N#");
                json.put("content",notifyContent );
                JSONArray buttons = new JSONArray();
                JSONArray btns = JSONArray.parseArray(JSON.toJSONString(ro.get("buttons")));
                if (btns != null) {
                    int len = btns.size();
                    for (int i = 0; i < len; i++) {
                        JSONObject btn = btns.getJSONObject(i);
                        if (btn.containsKey("action")) {
                            RuleAPI ruleApi = SDK.getRuleAPI();
                            btn.put("action", ruleApi.executeAtScript(btn.getString("action"), context));
                        }
                        buttons.add(btn);
                    }
                }
                json.put("buttons", buttons);
                // mobileAppId is passed on as text only when the parser set it.
                if (ro.containsKey("mobileAppId")) {
                    json.put("mobileAppId", ro.get("mobileAppId").toString());
                }

            } else {
                json.put("content", ro.getMsg());
            }
        }

        if (model != null) {
            NotificationCfgModel cfg = NotificationCfgCache.getModel(model.getRegisterId());
            boolean isImportant = false;
            if (cfg != null) {
                isImportant = cfg.isImportant();
            }
            json.put("isImportant", isImportant);
        }


        if (!UtilString.isEmpty(model.getOwnerId())) {
            PortalAPI portalApi = SDK.getPortalAPI();
            ORGAPI orgApi = SDK.getORGAPI();
            json.put("photo", portalApi.getUserPhoto(context, model.getOwnerId()));
            json.put("userName", orgApi.getUserNames(model.getOwnerId()));
            UserModel user = UserCache.getModel(model.getOwnerId());
            DepartmentModel dept = orgApi.getDepartmentById(user.getDepartmentId());
            json.put("departmentName", dept.getName());
        }

        if (model.getCreateTime() != null) {
            json.put("createDate", model.getCreateTime().getTime());
            json.put("createTime", UtilDate.getAliasDatetime(model.getCreateTime()));
        }
        if (model.getReadTime() != null) {
            json.put("readTime", DateUtils.formatDateTime(model.getReadTime().getTime()));
        }

        if (profile != null) {
            json.put("systemName", profile.getSystemName());
            json.put("appName", profile.getAppContext().getName());
            // Here the icon falls back to getIcon96Url, and relative paths are then made absolute
            // against the portal URL.
            String iconUrl = profile.getIcon();
            if (UtilString.isEmpty(profile.getIcon())) {
                iconUrl = profile.getAppContext().getIcon96Url(context);
            }
            // For "./img/a.png", substring(1) gives "/img/a.png", and the result is the portal URL
            // followed by "/r/img/a.png".
            if (iconUrl.startsWith("./")) {
                iconUrl = iconUrl.substring(1, iconUrl.length());
                iconUrl = SDK.getConfAPI().getPortalUrl() + "/r" + iconUrl;
            } else if (iconUrl.startsWith("../")) {
                // For "../img/a.png", substring(2) gives "/img/a.png", and the result is the
                // portal URL followed by "/img/a.png". Any other value, such as an absolute URL,
                // is used as is.
                iconUrl = iconUrl.substring(2, iconUrl.length());
                iconUrl = SDK.getConfAPI().getPortalUrl() + iconUrl;
            }
            json.put("icon", iconUrl);
        }
        return json;
    }

    /**
     * 解析 @ 内容
     */
    public static String formaterAtSomeone(String content) {
        // @组织成员displayName  |   组织成员displayName 空格结束
        List<String> atSomeones = PatternUtil.matcherAtUserAliasName(content);
        // Both matches run on the raw text before escaping, so each found name is escaped again
        // before it is searched for in the escaped content.
        List<String> someones = PatternUtil.matcherUserAliasName(content);

        content = Html.escape(content);

        // With no mentions of either kind, the escaped text is returned as is.
        if ((atSomeones == null || atSomeones.size() == 0) && (someones == null || someones.size() == 0)) {
            return content;
        }

        ORGAPI orgApi = SDK.getORGAPI();
        UserModel userModel = null;

        for (String str : atSomeones) {
            // Each name is resolved to a user id and then to a user. A name that resolves to no
            // user stays as plain escaped text.
            userModel = orgApi.getUser(orgApi.getUserId(str));
            str = Html.escape(str);
            if (userModel != null) {
                // Replaces every occurrence of "@" plus the escaped name with a span carrying the
                // user's UID and escaped user name, keeping the "@" inside the span.
                content = content.replace("@" + str, "<span class=\"network-at-someone awsui-user-profile\" userId=\"" + userModel.getUID() + "\">@" + Html.escape(userModel.getUserName()) + "</span>");
            }
        }
        for (String str : someones) {
            userModel = orgApi.getUser(orgApi.getUserId(str));
            str = Html.escape(str);
            if (userModel != null) {
                // Bare-name matches get the same span without the "@", with a space added after
                // the closing tag.
                content = content.replace(str, "<span class=\"network-at-someone awsui-user-profile\" userId=\"" + userModel.getUID() + "\">" + Html.escape(userModel.getUserName()) + "</span> ");
            }
        }

        return content;
    }
}
