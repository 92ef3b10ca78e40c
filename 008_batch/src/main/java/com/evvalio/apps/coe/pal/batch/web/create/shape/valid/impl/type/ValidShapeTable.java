/*
 * Parses a two-column table cell written as "name##desc$$name##desc" into row objects. Rows follow
 * a header row built from attr.ref's firstColumn and secondColumn, and the table is returned under
 * "tableValue" next to the usual name, name2, isOk, msg and value fields.
 */
package com.evvalio.apps.coe.pal.batch.web.create.shape.valid.impl.type;

import com.evvalio.apps.coe.pal.batch.util.BatchUtil;
import com.evvalio.apps.coe.pal.batch.web.create.shape.valid.ValidShapeCell;
import com.evvalio.bpms.util.UUIDGener;
import com.evvalio.bpms.util.UtilString;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashSet;
import java.util.Set;

public class ValidShapeTable implements ValidShapeCell{

	@Override
	public Object validTableCell(Object param) {
		JSONObject paramObj = JSONObject.parseObject(param.toString());
		boolean isOk = true;
		String msg = "";
		String value = paramObj.getString("value");
		String title = paramObj.getString("title");
		JSONObject attr = paramObj.getJSONObject("attr");
		JSONObject ref = attr.getJSONObject("ref");
		String firstColumn = ref.getString("firstColumn");
		String secondColumn = ref.getString("secondColumn");
		JSONArray valueArr = new JSONArray();
		
		if(!UtilString.isEmpty(value)) {
			if(BatchUtil.containHtmlEles(value)) {
				isOk = false;
				msg = BatchUtil.eleErrMsg;
			}else {
				// Rows are split on the literal "$$", and empty rows, such as one from
				// "a##b$$$$c##d", are skipped.
				String[] tableRows = value.split("\\$\\$");
				for(int i = 0; i < tableRows.length; i++) {
					String row = tableRows[i];
					if(!UtilString.isEmpty(row)) {
						String[] content = row.split("##");
						// Exactly two parts are needed: "a##b##c" gives three, and "a##" gives one
						// because String.split drops the trailing empty string. On this error,
						// rows parsed before the bad row stay in the table.
						if(content.length != 2) {
							isOk = false;
							msg = "格式错误，请按照name##desc$$name##desc格式来填写";
							break;
						}else {
							JSONObject obj = new JSONObject();
							// "**" encodes a line break, so "Risk##High**Check" gives name "Risk"
							// and desc "High\nCheck".
							obj.put("name", content[0].replace("**", "\n"));
							obj.put("desc", content[1].replace("**", "\n"));
							// Each row gets a new id from UUIDGener.getObjectId, so the same input
							// produces different ids on every call.
							obj.put("id", UUIDGener.getObjectId());
							valueArr.add(obj);
						}
					}
				}
				
			}
		}
		JSONObject tableValue = new JSONObject();
		tableValue.put("name", title);
		JSONArray tableArr = new JSONArray();
		// The header row always comes first with the fixed id "table_head", even when the value is
		// empty or invalid.
		JSONObject tableHeader = new JSONObject();
		tableHeader.put("id", "table_head");
		tableHeader.put("name",firstColumn);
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
	
	/**
	 * Splits a comma-separated string into a set of options; repeated entries collapse into one.
	 */
	private Set<String> getSelectScope(String scopeStr) {
		Set<String> result = new HashSet<String>();
		String[] refArr = scopeStr.split(",");
		for(int i = 0; i < refArr.length; i++) {
			result.add(refArr[i]);
		}
		return result;
	}
}
