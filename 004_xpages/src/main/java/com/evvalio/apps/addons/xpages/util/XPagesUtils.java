/*
 * Checks through the platform SDK that an app id names a known app context that is also active,
 * and returns false when the context is absent.
 */
package com.evvalio.apps.addons.xpages.util;

import com.evvalio.apps.resource.AppContext;
import com.evvalio.sdk.local.SDK;
import com.evvalio.sdk.local.api.AppAPI;

/**
 * 企业信息门户应用 <br>
 * 
 */
public class XPagesUtils {

    /**
     * 判断应用是否存在且处于激活状态
     * 
     * @param appId 应用ID
     * @return 应用可用时返回true
     */
    public static boolean chargeAppCanUse(String appId)
    {
        AppAPI appAPI = SDK.getAppAPI();
        AppContext appCtx = appAPI.getAppContext(appId);
        if (appCtx != null)
        {
            if (SDK.getAppAPI().isActive(appCtx))
            {
                return true;
            }
        }
        return false;
    }

}
