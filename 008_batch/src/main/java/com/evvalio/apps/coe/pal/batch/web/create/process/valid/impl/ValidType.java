/*
 * Checks a file-type cell. The JSON input supplies the typed value and a category id, and the
 * value passes only if it is a key of the object that ProcessUtil.getCategoryMethods returns for
 * that category. Checks run in the order empty, HTML elements, unknown key, and the first failure
 * sets the message.
 */
package com.evvalio.apps.coe.pal.batch.web.create.process.valid.impl;

import com.evvalio.apps.coe.pal.batch.util.BatchUtil;
import com.evvalio.apps.coe.pal.batch.web.create.process.ProcessUtil;
import com.evvalio.apps.coe.pal.batch.web.create.process.valid.ValidCell;
import com.evvalio.bpms.util.UtilString;
import com.alibaba.fastjson.JSONObject;

/**
 * <pre>
 *  
 *    Java文件功能:验证文件类型
 * </pre>
 */
public class ValidType implements ValidCell {

    @Override
    public Object validTableCell(Object param) {
        JSONObject paramObj = JSONObject.parseObject(param.toString());
        String value = paramObj.getString("value");//输入值
        String  category = paramObj.getString("category");//目录id
        // The category lookup runs before any check, even when the value is empty, so category
        // must be usable here for every call.
        JSONObject categoryObj = ProcessUtil.getCategoryMethods(category, true);
        JSONObject result = new JSONObject();
        boolean isOk = false;
        String msg = "";
        if(UtilString.isEmpty(value)){
            msg = "文件类型不允许为空";
        }else if(BatchUtil.containHtmlEles(value)){
            msg = BatchUtil.eleErrMsg;
        }else if(!categoryObj.containsKey(value)){
            msg = "该文件类型不存在";
        }else{
            isOk = true;
        }
        result.put("name", "文件类型");
        result.put("name2", "文件类型");
        result.put("value", BatchUtil.specialCharTransfer(value));
        result.put("isOk", isOk);
        result.put("msg",BatchUtil.specialCharTransfer(msg));
        return result;
    }


}
