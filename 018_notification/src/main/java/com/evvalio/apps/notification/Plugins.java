/*
 * Registers the notification app's parts with the platform when register is called. The list holds
 * fifteen named ASLP services, three caches, the add-on page and one app-extension entry, all
 * returned together. Each service profile pairs a call name with its implementing class name and a
 * description. All services except registerApp carry an HttpASLP auth setting. The history cache
 * is the only one given a size limit, which is read from NotificationDataUtil at registration.
 */
package com.evvalio.apps.notification;

import com.evvalio.apps.listener.PluginListener;
import com.evvalio.apps.notification.aslp.BatchDeleteMessage;
import com.evvalio.apps.notification.aslp.DeleteMessage;
import com.evvalio.apps.notification.aslp.GetMessage;
import com.evvalio.apps.notification.aslp.GetUnreadMessageCount;
import com.evvalio.apps.notification.aslp.QueryMessageBySourceId;
import com.evvalio.apps.notification.aslp.QueryReadedMessage;
import com.evvalio.apps.notification.aslp.QueryUnMessageBySourceId;
import com.evvalio.apps.notification.aslp.QueryUnreadMessage;
import com.evvalio.apps.notification.aslp.QueryUnreadMessageBySysName;
import com.evvalio.apps.notification.aslp.QueryUnreadMessageCountBySysName;
import com.evvalio.apps.notification.aslp.ReadAllMessage;
import com.evvalio.apps.notification.aslp.ReadMessage;
import com.evvalio.apps.notification.aslp.ReadMessageBySourceId;
import com.evvalio.apps.notification.aslp.RegisterApp;
import com.evvalio.apps.notification.aslp.SendMessage;
import com.evvalio.apps.notification.cache.ActiveNotificationMessageCache;
import com.evvalio.apps.notification.cache.HistoryNotificationMessageCache;
import com.evvalio.apps.notification.cache.NotificationCfgCache;
import com.evvalio.apps.notification.util.NotificationDataUtil;
import com.evvalio.apps.resource.AppContext;
import com.evvalio.apps.resource.plugin.profile.ASLPPluginProfile;
import com.evvalio.apps.resource.plugin.profile.AWSPluginProfile;
import com.evvalio.apps.resource.plugin.profile.AddOnsPluginProfile;
import com.evvalio.apps.resource.plugin.profile.AppExtensionProfile;
import com.evvalio.apps.resource.plugin.profile.CachePluginProfile;
import com.evvalio.apps.resource.plugin.profile.HttpASLP;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 扩展平台内置接口
 */
public class Plugins implements PluginListener {

    @Override
    public List<AWSPluginProfile> register(AppContext ctx) {
        // A new list is built on every call, so each call yields its own set of profile objects.
        List<AWSPluginProfile> list = new ArrayList<AWSPluginProfile>();

        // ############### 以下为ASLP接口 ###############

        list.add(new ASLPPluginProfile
                ("registerApp", RegisterApp.class.getName(), "开发者向通知中心申请接口", null));

        // Every service from here down gets an HttpASLP built with the same auth constant, while
        // registerApp above is given null.
        list.add(new ASLPPluginProfile
                ("sendMessage", SendMessage.class.getName(), "发送通知消息", new HttpASLP(HttpASLP.AUTH_AWS_SID))); // 需要验证

        list.add(new ASLPPluginProfile
                ("getMessage", GetMessage.class.getName(), "获取通知消息", new HttpASLP(HttpASLP.AUTH_AWS_SID))); // 需要验证

        list.add(new ASLPPluginProfile
                ("queryUnreadMessage", QueryUnreadMessage.class.getName(), "查询未读通知消息", new HttpASLP(HttpASLP.AUTH_AWS_SID)));

        // Exposed names need not match class names. This one maps to QueryMessageBySourceId and
        // the next to QueryUnMessageBySourceId, so keep the strings unchanged if the classes are
        // renamed.
        list.add(new ASLPPluginProfile
                ("queryreadMessageBySourceId", QueryMessageBySourceId.class.getName(), "通过来源ID查询已读通知消息",
                        new HttpASLP(HttpASLP.AUTH_AWS_SID)));

        list.add(new ASLPPluginProfile
                ("queryUnreadMessageBySourceId", QueryUnMessageBySourceId.class.getName(), "通过资源ID查询未读通知消息",
                        new HttpASLP(HttpASLP.AUTH_AWS_SID)));

        list.add(new ASLPPluginProfile
                ("queryReadedMessage", QueryReadedMessage.class.getName(), "查询已读通知消息", new HttpASLP(HttpASLP.AUTH_AWS_SID)));

        list.add(new ASLPPluginProfile
                ("readMessage", ReadMessage.class.getName(), "阅读通知消息", new HttpASLP(HttpASLP.AUTH_AWS_SID)));

        list.add(new ASLPPluginProfile
                ("readAllMessage", ReadAllMessage.class.getName(), "将所有未读通知标记为已读", new HttpASLP(HttpASLP.AUTH_AWS_SID)));

        list.add(new ASLPPluginProfile
                ("readMessageBySourceId", ReadMessageBySourceId.class.getName(), "根据来源ID阅读通知消息",
                        new HttpASLP(HttpASLP.AUTH_AWS_SID)));

        list.add(new ASLPPluginProfile
                ("queryUnreadMessageBySysName", QueryUnreadMessageBySysName.class.getName(), "查询某注册系统名的未读消息列表",
                        new HttpASLP(HttpASLP.AUTH_AWS_SID)));

        list.add(new ASLPPluginProfile
                ("queryUnreadMessageCountBySysName", QueryUnreadMessageCountBySysName.class.getName(), "查询某注册系统名的未读消息数",
                        new HttpASLP(HttpASLP.AUTH_AWS_SID)));

        list.add(new ASLPPluginProfile
                ("deleteMessage", DeleteMessage.class.getName(), "删除消息", new HttpASLP(HttpASLP.AUTH_AWS_SID)));

        list.add(new ASLPPluginProfile
                ("batchDeleteMessage", BatchDeleteMessage.class.getName(), "批量删除消息", new HttpASLP(HttpASLP.AUTH_AWS_SID)));

        // This is the last service entry. The profiles after it are caches, the add-on and the
        // extension.
        list.add(new ASLPPluginProfile
                ("getUnreadCount", GetUnreadMessageCount.class.getName(), "获取未读消息数量", new HttpASLP(HttpASLP.AUTH_AWS_SID)));


        // ################ 以下为AWS ################

        list.add(new CachePluginProfile(ActiveNotificationMessageCache.class));  // 绑定缓存

        // maxElements caps the history cache at NotificationDataUtil.maxHistoryCount(), evaluated
        // once here, so a changed limit takes effect only when register runs again. No maxElements
        // is set on the other two caches.
        list.add(new CachePluginProfile(HistoryNotificationMessageCache.class).maxElements(NotificationDataUtil.maxHistoryCount())); // 绑定缓存
        list.add(new CachePluginProfile(NotificationCfgCache.class));  // 绑定缓存
        // 注册扩展功能
        list.add(new AddOnsPluginProfile(NotificationAddOn.class.getName()));

        // Parameters for the app-extension entry: a display system name and a relative icon path.
        Map<String, Object> params1 = new HashMap<>();
        params1.put("systemName", "通知中心");
        params1.put("icon", "../apps/com.evvalio.apps.notification/img/icon64.png");
        list.add(new AppExtensionProfile("通知中心->通知中心", "aslp://com.evvalio.apps.notification/registerApp", params1));

        // The list is returned in the order it was built: services, caches, add-on, then
        // extension.
        return list;
    }
}
