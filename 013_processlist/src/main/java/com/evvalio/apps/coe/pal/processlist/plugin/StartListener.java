/*
 * App lifecycle hook: startup is never blocked, and once the app is up it asks ExportAPIManager to
 * mark exports left running as failed. If that throws, a warning is printed with the app's
 * localized name.
 */
package com.evvalio.apps.coe.pal.processlist.plugin;

import com.evvalio.apps.coe.pal.processlist.util.ExportAPIManager;
import com.evvalio.apps.listener.AppListener;
import com.evvalio.apps.resource.AppContext;
import com.evvalio.bpms.util.ConsolePrinter;
import com.evvalio.sdk.local.SDK;

/**
 * 处理应用启动的监听器：
 * <p>
 * 将所有正在执行中的数据修改状态
 */
public class StartListener implements AppListener {
    @Override
    public boolean before(AppContext appContext) {
        return true;
    }

    @Override
    public void after(AppContext appContext) {
        try {
            ExportAPIManager.getInstance().handleAppStartEvent();
        } catch (Exception e) {
            ConsolePrinter.warn("["+SDK.getAppAPI().getAppContext("com.evvalio.apps.coe.pal.processlist").getNameI18N()+"]应用启动更新导出记录异常状态对象失败 "+e.getMessage());
        }
    }
}
