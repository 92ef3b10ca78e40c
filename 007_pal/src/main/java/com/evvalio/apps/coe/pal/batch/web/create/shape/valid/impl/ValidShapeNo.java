/*
 * Validates a shape number cell in the same result format as the name cell, accepting only a
 * positive decimal integer.
 */
package com.evvalio.apps.coe.pal.batch.web.create.shape.valid.impl;

import com.evvalio.apps.coe.pal.batch.util.BatchUtil;
import com.evvalio.apps.coe.pal.batch.web.create.shape.valid.ValidShapeCell;
import com.evvalio.bpms.util.UtilString;
import com.alibaba.fastjson.JSONObject;

import java.util.regex.Pattern;

public class ValidShapeNo implements ValidShapeCell {

	@Override
	public Object validTableCell(Object param) {
		
		String no = param.toString();
		
		JSONObject result = new JSONObject();
		result.put("name", "编号");
		result.put("name2", "编号");
		result.put("value", BatchUtil.specialCharTransfer(no));
		
		boolean isOk = false;
		String msg = "";
		
		if (UtilString.isEmpty(no)) {
			isOk = false;
			msg = "编号不允许为空";
		} else if (BatchUtil.containHtmlEles(no)) {
			msg = BatchUtil.eleErrMsg;
		} else {
			// 正则表达式
			String regex = "^[1-9]\\d*$";
			// 使用matchs()方法判断是否匹配
			boolean isMatch = Pattern.matches(regex, no);
			// The pattern needs a first digit from 1 to 9 followed by any digits, so "12" passes
			// while "0", "012", "-3" and "1.5" fail; it sets no length limit.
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
