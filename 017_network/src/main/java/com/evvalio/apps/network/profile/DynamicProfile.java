/*
 * Renders a user's dynamic profile tab. It collects session values, feature flags and display
 * settings into one map, then merges that map into the network app's network.dynamic.html
 * template. The favorite feature depends on that app being installed and active. The net-disk
 * feature also needs the storeMyDriver property to be true. isSupport returns true, so the tab is
 * offered for every user.
 */
package com.evvalio.apps.network.profile;

import com.evvalio.apps.network.util.NetworkDataUtil;
import com.evvalio.apps.resource.AppContext;
import com.evvalio.bpms.client.profile.AppUserContent;
import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.sdk.local.SDK;
import com.evvalio.sdk.local.api.AppAPI;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DynamicProfile implements AppUserContent {
    private static final Logger LOGGER = LoggerFactory.getLogger(DynamicProfile.class);

    /**
     * 获取动态信息
     */
    @SuppressWarnings("unused")
    public String getHome(UserContext ctx, String userId, Map<String, Boolean> permMap) {
        Map<String, Object> result = new HashMap<>();
        result.put("sid", ctx.getSessionId());
        result.put("uid", ctx.getUID());
        result.put("userId", userId);
        // streamType is always passed as an empty string here.
        String streamType = "";
        result.put("streamType", streamType);

        //是否已安装收藏应用
        AppAPI appApi = SDK.getAppAPI();
        AppContext favoriteApp = appApi.getAppContext("com.evvalio.apps.favorite");
        // Stays false when the favorite app is not found.
        boolean favoriteActive = false;
        if (favoriteApp != null) {
            favoriteActive = appApi.isActive(favoriteApp.getId());
        }
        result.put("isFavoriteActive", favoriteActive);

        boolean existMydriverApp = false;
        String storeMyDriver = appApi.getProperty("com.evvalio.apps.network", "storeMyDriver");
        if (!UtilString.isEmpty(storeMyDriver)) {
            try {
                // Boolean.parseBoolean gives true only for "true" in any letter case; "TRUE"
                // yields true, "yes" yields false.
                existMydriverApp = Boolean.parseBoolean(storeMyDriver);
            } catch (Exception e) {
                LOGGER.error("异常信息", e);
            }
        }
        // The property only enables the check; the flag stays true only when the net-disk app
        // exists and is active.
        if (existMydriverApp) {
            //是否已安装网盘应用
            AppContext mydriverApp = SDK.getAppAPI().getAppContext("com.evvalio.apps.mydriver");
            existMydriverApp = (mydriverApp != null) && appApi.isActive(mydriverApp.getId());
        }
        result.put("existMydriverApp", existMydriverApp);

        //获取是否展示来源固定值
        String isShowSource = appApi.getProperty("com.evvalio.apps.network", "isShowSource");
        result.put("isShowSource", isShowSource);
        //获取标识值背景颜色
        String titleBgColor = appApi.getProperty("com.evvalio.apps.network", "titleBgColor");
        result.put("titleBgColor", titleBgColor);

        /*
         * 获取支持可在线预览的类型
         */
        result.put("supportType", NetworkDataUtil.getSupportType(ctx));
        // Every key put into result above becomes a variable for this template.
        return com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate.merge("com.evvalio.apps.network", "network.dynamic.html", result);
    }

    @SuppressWarnings("unused")
    @Override
    public boolean isSupport(UserContext ctx, String userId, Map<String, Boolean> permMap) {
        // Neither userId nor permMap is consulted.
        return true;
    }

}
