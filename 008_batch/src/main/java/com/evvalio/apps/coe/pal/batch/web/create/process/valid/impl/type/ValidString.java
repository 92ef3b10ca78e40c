/*
 * Checks a free-text cell only for HTML elements and returns the standard result with the title,
 * the status and the escaped message and value.
 */
package com.evvalio.apps.coe.pal.batch.web.create.process.valid.impl.type;

import com.evvalio.apps.coe.pal.batch.util.BatchUtil;
import com.evvalio.apps.coe.pal.batch.web.create.process.valid.ValidCell;
import com.evvalio.bpms.util.UtilString;
import com.alibaba.fastjson.JSONObject;

public class ValidString implements ValidCell {
    @Override
    public Object validTableCell(Object param) {
        JSONObject paramObj = JSONObject.parseObject(param.toString());
        String value = paramObj.getString("value");
        String title = paramObj.getString("title");
        boolean isOk = true;
        String msg = "";
        // An empty value always passes. Only a non-empty value is passed to the HTML element
        // check.
        if (!UtilString.isEmpty(value) && BatchUtil.containHtmlEles(value)) {
            isOk = false;
            msg = BatchUtil.eleErrMsg;
        }
        JSONObject result = new JSONObject();
        result.put("name", title);
        result.put("name2", "扩展<" + title + ">");
        result.put("isOk", isOk);
        result.put("msg", BatchUtil.specialCharTransfer(msg));
        result.put("value", BatchUtil.specialCharTransfer(value));
        return result;
    }
}
