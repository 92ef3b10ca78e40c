/*
 * Validates a shape name cell from a batch table and returns a JSONObject holding the field
 * labels, the transferred value, an isOk flag and a message; the checks run in order, and the
 * first one that fails sets the message.
 */
package com.evvalio.apps.coe.pal.batch.web.create.shape.valid.impl;

import com.evvalio.apps.coe.pal.batch.util.BatchUtil;
import com.evvalio.apps.coe.pal.batch.web.create.shape.valid.ValidShapeCell;
import com.evvalio.bpms.util.UtilString;
import com.alibaba.fastjson.JSONObject;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ValidShapeName implements ValidShapeCell {

	@Override
	public Object validTableCell(Object param) {
		
		String value = param.toString();
		
		JSONObject result = new JSONObject();
		result.put("name", "名称");
		result.put("name2", "名称");
		result.put("value", BatchUtil.specialCharTransfer(value));
		
		boolean isOk = false;
		String msg = "";
		
		// The checks exclude each other, so a 129-character name gets only the length message and
		// is never tested against the character pattern.
		if (UtilString.isEmpty(value)) {
			msg = "名称不允许为空";
		} else if (BatchUtil.containHtmlEles(value)) {
			msg = BatchUtil.eleErrMsg;
		} else if (value.length() > 128) {
			msg = "长度不允许超过128";
		} else {
			// Matches any one character from the class (ASCII and full-width punctuation, space
			// and underscore) or a newline, carriage return or tab; find() means a single such
			// character anywhere rejects the name.
			String regEx = "[ _`~!@#$%^&*()+=|{}'\":;',\\[\\].<>/?~！@#￥%……&*（）——+|{}【】‘；：”“’。，、？]|\n|\r|\t";
            Pattern p = Pattern.compile(regEx);
            Matcher m = p.matcher(value);
            if (m.find()) {
            	msg = "名称不允许包含|'\"。、，+*/%^=\\!&:;~`#<>$等字符";
            } else {
            	isOk = true;
            }
		}
		
		result.put("isOk", isOk);
		result.put("msg", BatchUtil.specialCharTransfer(msg));
		
		return result;
	}

}
