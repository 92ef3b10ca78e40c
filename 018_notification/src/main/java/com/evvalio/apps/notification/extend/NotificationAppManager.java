/*
 * Keeps a process-wide registry of notification extension apps and runs an app's formatter class
 * on message content. Each app is held as a profile, keyed by an id derived from its app id and
 * system name. register adds or replaces a profile, and the two getProfile overloads and getList
 * read the registry. callParser looks up a profile, checks that its app is active and calls the
 * formatter's parser method by reflection. All state lives in one static Vector shared by every
 * caller.
 */
package com.evvalio.apps.notification.extend;

import com.evvalio.apps.resource.AppContext;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.ClassReflect;
import com.evvalio.bpms.util.MD5;
import com.evvalio.sdk.local.SDK;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public final class NotificationAppManager {
    /**
     * This is the shared registry. Entries keep registration order, and a re-registered profile
     * keeps its old position.
     */
    private static List<NotificationAppProfile> _list = new Vector<>();

    /**
     * The class holds only static members, so it is never instantiated.
     */
    private NotificationAppManager() {

    }

    /**
     * 注册通知消息扩展应用，已注册的同名应用被替换
     *
     * @param app        扩展应用的 AppContext 实例
     * @param systemName 系统名称
     * @param icon       图标
     * @param formatter  解析器
     */
    public static void register(AppContext app, String systemName, String icon, String formatter) {
        // All four setters run before getId is first called, because the profile caches its id on
        // that first call.
        NotificationAppProfile profile = new NotificationAppProfile();
        profile.setSystemName(systemName);
        profile.setIcon(icon);
        profile.setFormatter(formatter);
        profile.setAppContext(app);
        boolean isUpdate = false;
        for (NotificationAppProfile p : _list) {
            // Profiles match by derived id. Registering the same app id and system name again
            // replaces the entry in place instead of adding a second one.
            if (p.getId().equals(profile.getId())) {
                _list.set(_list.indexOf(p), profile);
                isUpdate = true;
                // Both log lines go to the notification app's log, not to the registering app's
                // log.
                SDK.getAppAPI().info(SDK.getAppAPI().getAppContext("com.evvalio.apps.notification"), "[" + systemName + "]重新被注册");
                break;
            }
        }
        if (!isUpdate) {
            _list.add(profile);
            SDK.getAppAPI().info(SDK.getAppAPI().getAppContext("com.evvalio.apps.notification"), "[" + systemName + "]注册成功");
        }
    }

    /**
     * 通过ID获得 NotificationAppProfile
     *
     * @param id 注册标识
     */
    public static NotificationAppProfile getProfile(String id) {
        for (NotificationAppProfile p : _list) {
            if (p.getId().equals(id)) {
                return p;
            }
        }
        return null;
    }

    /**
     * 通过应用包ID和系统名称获得 NotificationAppProfile
     *
     * @param appId      应用包ID
     * @param systemName 系统名称
     */
    public static NotificationAppProfile getProfile(String appId, String systemName) {
        // This rebuilds the key used by NotificationAppProfile.getId: an underscore plus the UTF-8
        // MD5 digest of appId followed directly by systemName, with no separator between them.
        return getProfile("_" + new MD5().toDigest(appId + systemName, StandardCharsets.UTF_8.name()));
    }

    /**
     * 获得已启用应用的 NotificationAppProfile 列表
     */
    public static List<NotificationAppProfile> getList() {
        // Returns a new list holding only profiles whose app is currently active. Inactive
        // profiles stay registered and appear here again once their app is active.
        List<NotificationAppProfile> list = new ArrayList<>();
        for (NotificationAppProfile p : _list) {
            if (SDK.getAppAPI().isActive(p.getAppContext().getId())) {
                list.add(p);
            }
        }
        return list;
    }

    /**
     * Returns an error response when the profile is gone, its app is inactive, or any reflection
     * step or the parser itself fails. Otherwise it returns the ResponseObject produced by the
     * formatter's parser(UserContext, String).
     */
    public static ResponseObject callParser(UserContext user, String extendAppProfileId, String content) {
        NotificationAppProfile profile = getProfile(extendAppProfileId);
        if (profile == null) {
            return ResponseObject.newErrResponse().err("要执行的应用已不存在");
        }
        if (!SDK.getAppAPI().isActive(profile.getAppContext().getId())) {
            return ResponseObject.newErrResponse().err("要执行的应用暂停使用");
        }

        Constructor<?> cons = null;
        try {
            Class<?>[] parameterTypes = new Class<?>[]{};
            // Resolves the formatter's no-argument constructor through the registering app's
            // context, so the class is looked up for that app.
            cons = ClassReflect.getConstructor(profile.getFormatter(), parameterTypes, profile.getAppContext());
        } catch (Exception e) {
            e.printStackTrace();
            SDK.getAppAPI().err(profile.getAppContext(), profile.getFormatter() + "--" + e.toString());
            return ResponseObject.newErrResponse().err(e.toString());
        }
        try {
            // The parser method is looked up on the class loaded by the app's bind class loader.
            // Failures here, including the parser's own exceptions wrapped by reflection, are
            // logged against the registering app and returned as error text.
            Class<?> formatterClass = profile.getAppContext().getBindClassLoader().loadClass(profile.getFormatter());
            Object obj = cons.newInstance();
            Method execute = formatterClass.getMethod("parser", UserContext.class, String.class);
            return (ResponseObject) execute.invoke(obj, user, content);

        } catch (Exception e) {
            e.printStackTrace();
            SDK.getAppAPI().err(profile.getAppContext(), profile.getFormatter() + "--" + e.toString());
            return ResponseObject.newErrResponse().err(e.toString());
        }

    }
}
