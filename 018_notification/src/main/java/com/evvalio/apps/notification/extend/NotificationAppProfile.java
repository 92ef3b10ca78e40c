/*
 * Holds one registered notification extension: its owning app context, system name, optional icon
 * and optional formatter class name, plus an id derived from the app and the system name.
 */
package com.evvalio.apps.notification.extend;

import com.evvalio.apps.resource.AppContext;
import com.evvalio.bpms.util.MD5;
import com.evvalio.bpms.util.UtilString;

import java.nio.charset.StandardCharsets;

public class NotificationAppProfile {
    /**
     * 应用配置信息
     */
    private AppContext appContext;
    /**
     * 系统名称
     */
    private String systemName;
    /**
     * logo
     */
    private String icon;
    /**
     * 解析器
     */
    private String formatter;
    /**
     * 标识
     */
    private String id;

    public String getFormatter() {
        return formatter;
    }

    public void setFormatter(String formatter) {
        this.formatter = formatter;
    }

    public AppContext getAppContext() {
        return appContext;
    }

    public void setAppContext(AppContext appContext) {
        this.appContext = appContext;
    }

    public String getSystemName() {
        return systemName;
    }

    public void setSystemName(String systemName) {
        this.systemName = systemName;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    /**
     * The id is computed on the first call as an underscore plus the UTF-8 MD5 digest of the app
     * id followed by the system name, then cached. Later changes to the app context or system name
     * do not change it, and appContext must be set before the first call.
     */
    public String getId() {
        if (UtilString.isEmpty(id)) {
            String str = this.getAppContext().getId() + this.getSystemName();
            this.id = "_" + new MD5().toDigest(str, StandardCharsets.UTF_8.name());
        }
        return id;
    }
}
