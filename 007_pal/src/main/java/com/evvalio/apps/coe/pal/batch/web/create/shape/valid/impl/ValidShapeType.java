/*
 * Validates a shape type cell whose param is a JSON string holding the cell value and typeArr, the
 * list of allowed type names. The value passes only if it is non-empty, has no HTML elements and
 * equals an entry of typeArr.
 */
package com.evvalio.apps.coe.pal.batch.web.create.shape.valid.impl;

import com.evvalio.apps.coe.pal.batch.util.BatchUtil;
import com.evvalio.apps.coe.pal.batch.web.create.shape.valid.ValidShapeCell;
import com.evvalio.bpms.util.UtilString;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public class ValidShapeType implements ValidShapeCell {
	
	@Override
	public Object validTableCell(Object param) {

		JSONObject paramObj = JSONObject.parseObject(param.toString());
		String value = paramObj.getString("value");
		JSONArray typeArr = paramObj.getJSONArray("typeArr");
		
		JSONObject result = new JSONObject();
		boolean isOk = false;
		String msg = "";
		
		if (UtilString.isEmpty(value)) {
			msg = "形状类型不允许为空";
		} else if (BatchUtil.containHtmlEles(value)) {
			msg = BatchUtil.eleErrMsg;
		} else {
			// typeArr must be present in param; contains() compares with equals, so the type must
			// match an entry exactly.
			if (!typeArr.contains(value)) {
				msg = "该形状类型不存在";
			} else {
				isOk = true;
			}
		}
		
		result.put("name", "形状类型");
		result.put("name2", "形状类型");
		result.put("value", BatchUtil.specialCharTransfer(value));
		result.put("isOk", isOk);
		result.put("msg", BatchUtil.specialCharTransfer(msg));
		
		return result;
	}

}
