/*
 * Checks with fastjson whether a designer message string is a JSON array, and returns its element
 * count or the MESSAGES_NOT_JSONARRAY value.
 */
package com.evvalio.apps.coe.pal.util;

import com.evvalio.apps.coe.pal.pal.repository.designer.constant.CoeDesignerConstant;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

/**
 * 设计器消息的JSON校验
 */
public class JsonUtil {

    /**
     * 校验设计器提交的消息是否为JSON数组
     *
     * @return 数组的元素个数；为空或不是JSON数组时返回CoeDesignerConstant.MESSAGES_NOT_JSONARRAY
     */
    public static int checkJsonArray(String messages) {
        // Null, empty and blank input return the sentinel without parsing.
        if (messages == null || messages.trim().isEmpty()) {
            return CoeDesignerConstant.MESSAGES_NOT_JSONARRAY;
        }
        try {
            Object obj = JSON.parse(messages);
            if (obj instanceof JSONArray) {
                // Only an array yields its size; a JSON object or scalar parses without error but
                // falls through to the sentinel, as does any parse exception.
                return ((JSONArray) obj).size();
            }
        } catch (Exception e) {
            // 非法JSON
        }
        return CoeDesignerConstant.MESSAGES_NOT_JSONARRAY;
    }
}
