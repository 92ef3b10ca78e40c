/*
 * Checks a single-choice or multi-choice cell against the allowed options listed, comma-separated,
 * in the attr's "ref" string. An empty cell, or an attr type that is neither "select" nor
 * "select_m", passes unchecked, because isOk starts true.
 */
package com.evvalio.apps.coe.pal.batch.web.create.process.valid.impl.type;

import com.evvalio.apps.coe.pal.batch.util.BatchUtil;
import com.evvalio.apps.coe.pal.batch.web.create.process.valid.ValidCell;
import com.evvalio.bpms.util.UtilString;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ValidSelect implements ValidCell {
    @Override
    public Object validTableCell(Object param) {
        JSONObject paramObj = JSONObject.parseObject(param.toString());
        boolean isOk = true;
        String msg = "";
        String value = paramObj.getString("value");
        String title = paramObj.getString("title");
        // The options are only parsed when there is a value, so an empty cell never reads attr.
        if (!UtilString.isEmpty(value)) {
            if (BatchUtil.containHtmlEles(value)) {
                isOk = false;
                msg = BatchUtil.eleErrMsg;
            } else {
                JSONObject attr = paramObj.getJSONObject("attr");
                Set<String> selectScope = getSelectScope(attr.getString("ref"));
                String type = attr.getString("type");
                // A single choice must match one option exactly, with no trimming: with ref "a,b",
                // a value of "a" passes and " a" fails.
                if ("select".equals(type)) {
                    // 单选
                    if (!selectScope.contains(value)) {
                        isOk = false;
                        msg = "[" + value + "]选项不存在";
                    }
                }
                // Each comma-separated piece is checked. All unknown pieces are collected into one
                // message, so with ref "a,b" the value "a,c,d" reports "[c,d]".
                if ("select_m".equals(type)) {
                    // 多选  遍历校验
                    String[] valueArr = value.split(",");
                    List<String> validResult = new ArrayList<>();
                    for (int i = 0; i < valueArr.length; i++) {
                        if (!selectScope.contains(valueArr[i])) {
                            validResult.add(valueArr[i]);
                        }
                    }
                    if (validResult.size() > 0) {
                        isOk = false;
                        msg = "[" + String.join(",", validResult) + "]选项不存在";
                    }
                }
            }
        }
        JSONObject result = new JSONObject();
        result.put("name", title);
        result.put("name2", "扩展<" + title + ">");
        result.put("isOk", isOk);
        result.put("msg", BatchUtil.specialCharTransfer(msg));
        result.put("value", BatchUtil.specialCharTransfer(value));
        return result;
    }

    /**
     * Splits the ref on commas into a set of option strings without trimming. Empty pieces between
     * commas become an empty option.
     */
    private Set<String> getSelectScope(String scopeStr) {
        Set<String> result = new HashSet<>();
        String[] refArr = scopeStr.split(",");
        for (int i = 0; i < refArr.length; i++) {
            result.add(refArr[i]);
        }
        return result;
    }
}
