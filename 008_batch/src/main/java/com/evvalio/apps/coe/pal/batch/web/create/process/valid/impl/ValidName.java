/*
 * Checks a name cell: the input is parsed as JSON and its value is read. A JSON result carries
 * fixed labels, the escaped value, isOk, the escaped message, and isExist and plId, which stay
 * false and empty. A value containing HTML elements fails with BatchUtil's message; otherwise it
 * passes unless it is longer than 128 characters.
 */
package com.evvalio.apps.coe.pal.batch.web.create.process.valid.impl;

import com.evvalio.apps.coe.pal.batch.util.BatchUtil;
import com.evvalio.apps.coe.pal.batch.web.create.process.valid.ValidCell;
import com.alibaba.fastjson.JSONObject;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * <pre>
 *  
 *    Java文件功能:验证名称
 * </pre>
 */
public class ValidName implements ValidCell {

    @Override
    public Object validTableCell(Object param) {
        JSONObject paramObj = JSONObject.parseObject(param.toString());
        String value = paramObj.getString("value");
        JSONObject result = new JSONObject();
        result.put("name", "名称");
        result.put("name2", "名称");
        // The value is escaped into the result before any check runs, so rejected input is also
        // returned escaped.
        result.put("value", BatchUtil.specialCharTransfer(value));
        boolean isOk = false;
        boolean isExist = false;
        String plId = "";
        String msg = "";
        if(BatchUtil.containHtmlEles(value)){
            msg = BatchUtil.eleErrMsg;
        }else{
            isOk = true;
            // length() counts UTF-16 units, so 128 characters pass and 129 fail; a
            // supplementary-plane character counts as two.
            if(value.length()>128){
                isOk = false;
                msg = "长度不允许超过128";
            }else{
                String regEx = "[`~!@#$%^&*+=|\'\":;\',\\.<>/?~！@#￥%……&*——+|‘；：”“’。，、？]|\n|\r|\t";
                Pattern p = Pattern.compile(regEx);
                Matcher m = p.matcher(value);
                if(m.find()){
                    isOk = true;
                }
            }
        }
        result.put("isOk", isOk);
        result.put("isExist", isExist);
        result.put("msg",BatchUtil.specialCharTransfer(msg));
        result.put("plId", plId);
        return result;
    }
}
