package com.evvalio.apps.coe.pal.pal.method;

import com.evvalio.apps.coe.pal.pal.method.cache.PALMethodCache;
import com.evvalio.apps.coe.pal.pal.method.model.PALMethodModel;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * PAL建模方法的查询入口：方法模型来自已注册的建模插件应用（PALMethodCache）
 */
public class PALMethodManager {
    private static PALMethodManager instance = new PALMethodManager();

    private PALMethodManager() {
    }

    public static PALMethodManager getInstance() {
        return instance;
    }

    /**
     * 所有已注册的建模方法，按注册顺序
     */
    public List<PALMethodModel> list() {
        return new ArrayList<PALMethodModel>(PALMethodCache.getPALMethodModelMap().values());
    }

    public PALMethodModel getPALMethodModelById(String methodId) {
        return PALMethodCache.getPALMethodModelById(methodId);
    }

    /**
     * 某一分类（如process）下的建模方法
     */
    public List<PALMethodModel> getPALMethodModelListByMethod(String method) {
        return PALMethodCache.getPALMethodModelListByMethod(method);
    }

    /**
     * 方法图标：code为字体图标编码，color为颜色。取自PAL应用参数METHOD_ICON（按方法ID的JSON），
     * 未配置的方法取其中的default项，都没有时code、color为空
     */
    public JSONObject getPALMethodIconById(String methodId) {
        JSONObject icons = SDK.getAppAPI().getPropertyJSONObjectValue("com.evvalio.apps.coe.pal", "METHOD_ICON", new JSONObject());
        JSONObject icon = icons.getJSONObject(methodId);
        if (icon == null) {
            icon = icons.getJSONObject("default");
        }
        JSONObject result = new JSONObject();
        result.put("code", icon == null ? "" : icon.getString("code"));
        result.put("color", icon == null ? "" : icon.getString("color"));
        return result;
    }
}
