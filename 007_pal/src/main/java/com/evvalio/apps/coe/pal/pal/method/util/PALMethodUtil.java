/*
 * Static helpers around modeling methods for the designer: reading and saving a file's chosen
 * external methods as a CoE property keyed by the file ID plus "_custom", normalizing
 * comma-separated method ID lists, and building the checkbox list for the more-shapes dialog.
 * getShapeDialog looks the method up in PALMethodCache, splits its imports with distinct, and
 * marks an entry checked when it also appears in the file's custom list.
 */
package com.evvalio.apps.coe.pal.pal.method.util;

import com.evvalio.apps.coe.pal.pal.method.PALMethodManager;
import com.evvalio.apps.coe.pal.pal.method.cache.PALMethodCache;
import com.evvalio.apps.coe.pal.pal.method.model.PALMethodModel;
import com.evvalio.apps.coe.pal.system.property.CoePropertyUtil;
import com.evvalio.i18n.I18nRes;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 建模方法的辅助方法：文件自定义引用的方法（形状库）、方法图标
 */
public class PALMethodUtil {

    /**
     * 文件在设计器中选用的外部方法，逗号分隔，存于CoE属性表，键为文件ID_custom
     */
    public static String getCustom(String methodId, String uuid) {
        // A missing property comes back as an empty string, so callers never see null here.
        String value = CoePropertyUtil.getPropertyValue(uuid + "_custom");
        return value == null ? "" : value;
    }

    public static void saveCustom(String methodId, String uuid, String methodIds) {
        // Null is stored as an empty string, which getCustom returns unchanged and distinct turns
        // into an empty list.
        CoePropertyUtil.createProperty(uuid + "_custom", methodIds == null ? "" : methodIds);
    }

    /**
     * 逗号分隔的方法ID去重、去空，保持原顺序
     */
    public static List<String> distinct(String categories) {
        List<String> list = new ArrayList<String>();
        if (categories == null) {
            return list;
        }
        // Example: " a, b,,a " splits into " a", " b", "", "a " and yields [a, b]; the blank part
        // is dropped and the second a is a duplicate.
        for (String c : categories.split(",")) {
            c = c.trim();
            if (!c.isEmpty() && !list.contains(c)) {
                list.add(c);
            }
        }
        return list;
    }

    /**
     * 方法是否声明了外部建模引用（diagram.import.xml）
     */
    public static boolean haveImport(String methodId) {
        PALMethodModel model = PALMethodCache.getPALMethodModelById(methodId);
        // An unknown ID (null model), null imports and an empty string all count as no imports.
        return model != null && model.getImports() != null && !model.getImports().isEmpty();
    }

    /**
     * 设计器“更多形状”对话框的方法列表，已选用的方法勾选
     */
    public static String getShapeDialog(String methodId, String custom) {
        StringBuilder li = new StringBuilder();
        PALMethodModel model = PALMethodCache.getPALMethodModelById(methodId);
        // An empty imports string passes this check, but distinct yields nothing, so the result is
        // still an empty string.
        if (model == null || model.getImports() == null) {
            return "";
        }
        List<String> selected = distinct(custom);
        for (String importId : distinct(model.getImports())) {
            // Each import ID becomes the checkbox value, posted back under the name shapeMethod.
            li.append("<li><input type=\"checkbox\" name=\"shapeMethod\" value=\"").append(importId).append("\"");
            if (selected.contains(importId)) {
                li.append(" checked");
            }
            // The label text is looked up through I18nRes with the app ID and the method ID as
            // key.
            li.append("/><label>").append(I18nRes.findValue("com.evvalio.apps.coe.pal", importId)).append("</label></li>");
        }
        return li.toString();
    }

    public static JSONObject getPALMethodIconById(String methodId, String wsId) {
        return PALMethodManager.getInstance().getPALMethodIconById(methodId);
    }
}
