package com.evvalio.apps.coe.pal.pal.method.extend;

import com.evvalio.apps.resource.AppContext;

/**
 * 已注册的PAL建模插件应用：应用与其注册的方法ID
 */
public class MethodAppProfile {
    private String methodId;
    private String title;
    private String desc;
    private AppContext appContext;

    public String getMethodId() {
        return methodId;
    }

    public void setMethodId(String methodId) {
        this.methodId = methodId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public AppContext getAppContext() {
        return appContext;
    }

    public void setAppContext(AppContext appContext) {
        this.appContext = appContext;
    }
}
