/*
 * Turns a two-column table cell into rows. The text "n1##d1$$n2##d2" is split on "$$" into rows
 * and on "##" into the name and desc of each row. Each parsed row gets a fresh object id. The rows
 * are returned under "tableValue" with the title and a header row first, whose column names come
 * from ref.firstColumn and ref.secondColumn. The usual status fields from the other cell
 * validators are returned alongside.
 */
package com.evvalio.apps.coe.pal.batch.web.create.process.valid.impl.type;

import com.evvalio.apps.coe.pal.batch.util.BatchUtil;
import com.evvalio.apps.coe.pal.batch.web.create.process.valid.ValidCell;
import com.evvalio.bpms.util.UUIDGener;
import com.evvalio.bpms.util.UtilString;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashSet;
import java.util.Set;

public class ValidTable implements ValidCell {

    @Override
    public Object validTableCell(Object param) {
        JSONObject paramObj = JSONObject.parseObject(param.toString());
        boolean isOk = true;
        String msg = "";
        String value = paramObj.getString("value");
        String title = paramObj.getString("title");
        JSONObject attr = paramObj.getJSONObject("attr");
        // ref must be a JSON object here, unlike the plain string that the select validator reads.
        JSONObject ref = attr.getJSONObject("ref");
        String firstColumn = ref.getString("firstColumn");
        String secondColumn = ref.getString("secondColumn");
        // 完整列表，对应表格的数据行
        JSONArray valueArr = new JSONArray();
        if (!UtilString.isEmpty(value)) {
            if (BatchUtil.containHtmlEles(value)) {
                isOk = false;
                msg = BatchUtil.eleErrMsg;
            } else {
                // 按$$分隔多行，每行按##分隔两列，name##desc$$name##desc
                String[] tableRows = value.split("\\$\\$");
                for (int i = 0; i < tableRows.length; i++) {
                    String row = tableRows[i];
                    if (!UtilString.isEmpty(row)) {
                        String[] content = row.split("##");
                        // "a##b##c" gives three parts and "a##" gives one (trailing empties are
                        // dropped), so both fail. The break leaves the rows parsed before it in
                        // valueArr.
                        if (content.length != 2) {
                            isOk = false;
                            msg = "格式错误，请按照name##desc$$name##desc格式来填写";
                            break;
                        }
                        JSONObject obj = new JSONObject();
                        // "**" stands for a line break inside a cell, so "x**y" is stored as "x",
                        // a newline, then "y". A new id is generated on every call, so the same
                        // text gets different row ids each time.
                        obj.put("name", content[0].replace("**", "\n"));
                        obj.put("desc", content[1].replace("**", "\n"));
                        obj.put("id", UUIDGener.getObjectId());
                        valueArr.add(obj);
                    }
                }
            }
        }
        /**
         * 遍历值格式转换，{"name":"","table":[{"id":"table_head","name": firstColumn, "desc": secondColumn},{},...]}
         */
        JSONObject tableValue = new JSONObject();
        // tableValue is built even when validation failed, and then holds the header plus any rows
        // parsed before the error.
        tableValue.put("name", title);
        JSONArray tableArr = new JSONArray();
        JSONObject tableHeader = new JSONObject();
        // The header uses the fixed id "table_head" so it can be told apart from the generated ids
        // of data rows.
        tableHeader.put("id", "table_head");
        tableHeader.put("name", firstColumn);
        tableHeader.put("desc", secondColumn);
        tableArr.add(tableHeader);
        tableArr.addAll(valueArr);
        tableValue.put("table", tableArr);
        JSONObject result = new JSONObject();
        result.put("name", title);
        result.put("name2", "扩展<" + title + ">");
        result.put("isOk", isOk);
        result.put("msg", BatchUtil.specialCharTransfer(msg));
        result.put("value", BatchUtil.specialCharTransfer(value));
        result.put("tableValue", tableValue);
        return result;
    }


    private Set<String> getSelectScope(String scopeStr) {
        Set<String> result = new HashSet<>();
        String[] refArr = scopeStr.split(",");
        for (int i = 0; i < refArr.length; i++) {
            result.add(refArr[i]);
        }
        return result;
    }
}
