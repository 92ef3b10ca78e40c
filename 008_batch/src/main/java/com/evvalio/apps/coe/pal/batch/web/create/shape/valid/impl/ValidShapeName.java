/*
 * Checks a shape-name cell. The parameter's string form is parsed as a JSON object, and its
 * "value" field is tested in this order: emptiness, the BatchUtil.containHtmlEles check, then a
 * 128-character limit. A JSON result with fixed labels, the value, isOk and msg is returned.
 */
package com.evvalio.apps.coe.pal.batch.web.create.shape.valid.impl;

import com.evvalio.apps.coe.pal.batch.util.BatchUtil;
import com.evvalio.apps.coe.pal.batch.web.create.shape.valid.ValidShapeCell;
import com.evvalio.bpms.util.UtilString;
import com.alibaba.fastjson.JSONObject;

// 验证名称
public class ValidShapeName implements ValidShapeCell {

    @Override
    public Object validTableCell(Object param) {
        JSONObject paramObj = JSONObject.parseObject(param.toString());
        String value = paramObj.getString("value");
        JSONObject result = new JSONObject();
        result.put("name", "形状名称");
        result.put("name2", "形状名称");
        result.put("value", BatchUtil.specialCharTransfer(value));
        boolean isOk = false;
        String msg = "";
        if (UtilString.isEmpty(value)) {
            msg = "名称不允许为空";
        } else if (BatchUtil.containHtmlEles(value)) {
            msg = BatchUtil.eleErrMsg;
        } else if (value.length() > 128) {
            msg = "长度不允许超过128";
        } else {
            isOk = true;
        }
        result.put("isOk", isOk);
        result.put("msg", BatchUtil.specialCharTransfer(msg));
        return result;
    }

}
