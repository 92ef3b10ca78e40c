/*
 * Checks a free-text cell and fails only when BatchUtil.containHtmlEles finds HTML elements; an
 * empty value always passes.
 */
package com.evvalio.apps.coe.pal.batch.web.create.shape.valid.impl.type;

import com.evvalio.apps.coe.pal.batch.util.BatchUtil;
import com.evvalio.apps.coe.pal.batch.web.create.shape.valid.ValidShapeCell;
import com.evvalio.bpms.util.UtilString;
import com.alibaba.fastjson.JSONObject;

public class ValidShapeString implements ValidShapeCell{

	@Override
	public Object validTableCell(Object param) {
		// Converts param with JSONObject.toJSON and a cast, where the other cell checks parse its
		// text with parseObject.
		JSONObject paramObj = (JSONObject)JSONObject.toJSON(param);
		String value = paramObj.getString("value");
		String title = paramObj.getString("title");
		
		boolean isOk = true;
		String msg = "";
		
		if(!UtilString.isEmpty(value)) {
			if(BatchUtil.containHtmlEles(value)) {
				isOk = false;
				msg = BatchUtil.eleErrMsg;
			}
		}
		JSONObject result = new JSONObject();
		result.put("name", title);
		result.put("name2","扩展<" + title + ">");
		result.put("isOk", isOk);
		result.put("msg", BatchUtil.specialCharTransfer(msg));
		result.put("value", BatchUtil.specialCharTransfer(value));
		return result;
	}

}
