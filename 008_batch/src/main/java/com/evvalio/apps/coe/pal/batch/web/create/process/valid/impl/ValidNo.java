/*
 * Checks a number cell, which arrives as a plain string rather than JSON. It returns a JSON result
 * with fixed labels, the escaped value, isOk and an escaped message. Empty input, HTML elements
 * and a bad format are tested in that order, and the first that applies sets the message.
 */
package com.evvalio.apps.coe.pal.batch.web.create.process.valid.impl;

import com.evvalio.apps.coe.pal.batch.util.BatchUtil;
import com.evvalio.apps.coe.pal.batch.web.create.process.valid.ValidCell;
import com.evvalio.bpms.util.UtilString;
import com.alibaba.fastjson.JSONObject;

import java.util.regex.Pattern;

/**
 * <pre>
 *  
 *    Java文件功能:验证编号
 * </pre>
 */
public class ValidNo  implements ValidCell {

    @Override
    public Object validTableCell(Object param) {

        String no = param.toString();
        JSONObject result = new JSONObject();
        result.put("name", "编号");
        result.put("name2", "编号");
        result.put("value", BatchUtil.specialCharTransfer(no));
        boolean isOk = false;
        String msg = "";
        if(UtilString.isEmpty(no)){
            isOk = false;
            msg = "编号不允许为空";
        }else if(BatchUtil.containHtmlEles(no)){
            msg = BatchUtil.eleErrMsg;
        }else {
            // Pattern.matches needs the whole string to match, so dot-separated digit groups such
            // as 1, 1.2 or 10.2.3 pass, while 1., .1, 1..2 or 1a fail.
            String regex = "^\\d+(\\.\\d+)*";
            boolean isMatch = Pattern.matches(regex, no);
            if(isMatch){
                isOk = true;
            }else{
                msg = "编号格式错误";
            }
        }
        result.put("isOk", isOk);
        result.put("msg",BatchUtil.specialCharTransfer(msg));
        return result;
    }


}
