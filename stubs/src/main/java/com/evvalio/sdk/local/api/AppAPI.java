// Stand-in for the platform: the apps API (app contexts, manifest properties, ASLP calls, the app log).
package com.evvalio.sdk.local.api;

import com.evvalio.apps.resource.AppContext;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.host.HostRegistry;

import java.util.HashMap;
import java.util.Map;

public class AppAPI {
    public AppContext getAppContext(String appId) {
        return HostRegistry.getApp(appId);
    }

    public boolean isActive(AppContext app) {
        return app != null && isActive(app.getId());
    }

    public boolean isActive(String appId) {
        return HostRegistry.getApp(appId) != null;
    }

    /** a <property> of the app's manifest, or null; an app not loaded here has the host's settings host.app.<appId>.<name> (${host}: this host's /r/ address) */
    public String getProperty(String appId, String name) {
        AppContext app = HostRegistry.getApp(appId);
        if (app != null) {
            return app.getProperties().get(name);
        }
        String v = com.evvalio.host.Host.setting("host.app." + appId + "." + name, null);
        return v == null ? null : v.replace("${host}", com.evvalio.host.Host.baseUrl());
    }

    /** the text in the user's language (I18nRes) */
    public String i18NValue(String appId, com.evvalio.bpms.server.UserContext me, String key) {
        return com.evvalio.i18n.I18nRes.findValue(appId, key);
    }

    /** calls "aslp://appId/name" for the caller app */
    public ResponseObject callASLP(AppContext caller, String aslp, Map<String, Object> params) {
        Map<String, Object> p = params == null ? new HashMap<>() : new HashMap<>(params);
        p.put("caller", caller);
        return HostRegistry.callASLP(aslp, p);
    }

    public void info(AppContext app, String msg) {
        log(app, "info", msg);
    }

    public void warn(AppContext app, String msg) {
        log(app, "warn", msg);
    }

    public void err(AppContext app, String msg) {
        log(app, "err", msg);
    }

    public void err(AppContext app, String msg, Throwable e) {
        log(app, "err", msg + " " + e);
    }

    private void log(AppContext app, String level, String msg) {
        System.out.println("[" + level + "] " + (app == null ? "" : app.getId()) + " " + msg);
        DBSql.update("INSERT INTO SYS_APP_LOG (APPID, LOGLEVEL, MESSAGE) VALUES (?,?,?)", app == null ? null : app.getId(), level, msg);
    }

    /** a boolean <property> of the app's manifest, the default when it is not set */
    public boolean getPropertyBooleanValue(String appId, String name, boolean defaultValue) {
        String v = getProperty(appId, name);
        return v == null || v.trim().isEmpty() ? defaultValue : Boolean.parseBoolean(v.trim());
    }

    /** a JSON object <property> of the app's manifest, the default when it is not set */
    public com.alibaba.fastjson.JSONObject getPropertyJSONObjectValue(String appId, String name, com.alibaba.fastjson.JSONObject defaultValue) {
        String v = getProperty(appId, name);
        return v == null || v.trim().isEmpty() ? defaultValue : com.alibaba.fastjson.JSONObject.parseObject(v.trim());
    }

    /** a JSON array <property> of the app's manifest, empty when it is not set */
    public com.alibaba.fastjson.JSONArray getPropertyJSONArrayValue(String appId, String name) {
        String v = getProperty(appId, name);
        return v == null || v.trim().isEmpty() ? new com.alibaba.fastjson.JSONArray() : com.alibaba.fastjson.JSONArray.parseArray(v.trim());
    }

    /** an installed app is one the host loaded */
    public boolean isInstalled(String appId) {
        return isActive(appId);
    }

    /** sets a <property> of the loaded app; kept in SYS_APP_PROPERTY, which the start reads back over the manifest's default */
    public void setProperty(String appId, String name, String value) {
        AppContext app = HostRegistry.getApp(appId);
        if (app != null) {
            app.getProperties().put(name, value);
            DBSql.update("MERGE INTO SYS_APP_PROPERTY (APPID, NAME, PROPVALUE) KEY (APPID, NAME) VALUES (?, ?, ?)", appId, name, value);
        }
    }

    public boolean isInstalled(AppContext app) {
        return app != null && isInstalled(app.getId());
    }

    /** calls the ASLP on a background thread */
    public void asynCallASLP(AppContext caller, String aslp, Map<String, Object> params) {
        com.evvalio.bpms.util.ThreadMgr.execute(() -> callASLP(caller, aslp, params));
    }
}
