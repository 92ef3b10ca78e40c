/*
 * Checks a number cell given as a plain string, not JSON. It tests for emptiness, then the
 * BatchUtil.containHtmlEles check, then a positive-integer pattern. It returns the same JSON
 * result shape as the other checks, with blank labels.
 */
package com.evvalio.apps.coe.pal.batch.web.create.shape.valid.impl;

import com.evvalio.apps.coe.pal.batch.util.BatchUtil;
import com.evvalio.apps.coe.pal.batch.web.create.shape.valid.ValidShapeCell;
import com.evvalio.bpms.util.UtilString;
import com.alibaba.fastjson.JSONObject;

import java.util.regex.Pattern;

// 验证编号
@Deprecated
public class ValidShapeNo implements ValidShapeCell {

    @Override
    public Object validTableCell(Object param) {
        String no = param.toString();
        JSONObject result = new JSONObject();
        result.put("name", "");
        result.put("name2", "");
        result.put("value", BatchUtil.specialCharTransfer(no));
        boolean isOk = false;
        String msg = "";
        if (UtilString.isEmpty(no)) {
            isOk = false;
            msg = "编号不允许为空";
        } else if (BatchUtil.containHtmlEles(no)) {
            msg = BatchUtil.eleErrMsg;
        }
        // 验证是否是正整数
        else {
            // The first digit must be 1 to 9 and no sign is allowed, so "12" passes while "0",
            // "012" and "-3" fail; there is no length limit.
            String regex = "^[1-9]\\d*$";
            boolean isMatch = Pattern.matches(regex, no);
            if (isMatch) {
                isOk = true;
            } else {
                msg = "编号必须是正整数";
            }
        }
        result.put("isOk", isOk);
        result.put("msg", BatchUtil.specialCharTransfer(msg));
        return result;
    }

}
