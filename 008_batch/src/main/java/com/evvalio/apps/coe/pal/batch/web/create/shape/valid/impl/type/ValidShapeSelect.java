/*
 * Checks a select or multi-select cell against the allowed options listed in attr.ref. It returns
 * name, name2, isOk, msg and value. Empty cells and types other than "select" and "select_m" pass.
 */
package com.evvalio.apps.coe.pal.batch.web.create.shape.valid.impl.type;

import com.evvalio.apps.coe.pal.batch.util.BatchUtil;
import com.evvalio.apps.coe.pal.batch.web.create.shape.valid.ValidShapeCell;
import com.evvalio.bpms.util.UtilString;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ValidShapeSelect implements ValidShapeCell{

	@Override
	public Object validTableCell(Object param) {
		JSONObject paramObj = JSONObject.parseObject(param.toString());
		boolean isOk = true;
		String msg = "";
		String value = paramObj.getString("value");
		String title = paramObj.getString("title");
		if(!UtilString.isEmpty(value)) {
			if(BatchUtil.containHtmlEles(value)) {
				isOk = false;
				msg = BatchUtil.eleErrMsg;
			}else {
				JSONObject attr = paramObj.getJSONObject("attr");		
				// ref is a comma-separated string of allowed options, for example "High,Low".
				Set<String> selectScope = getSelectScope(attr.getString("ref"));
				String type = attr.getString("type");
				if("select".equals(type)) {
					// For "select" the whole value must equal one option, so "High,Low" fails even
					// when both are allowed.
					if(!selectScope.contains(value)) {
						isOk = false;
						msg = "[" + value + "]选项不存在";
					}
				}
				if("select_m".equals(type)) {
					// Entries are checked untrimmed and failures keep their order and duplicates;
					// with scope "High,Low", the value "High,Mid,Mid" gives msg "[Mid,Mid]选项不存在".
					String[] valueArr = value.split(",");
					List<String> validResult = new ArrayList<String>();
					for(int i = 0;i < valueArr.length;i++){
						if(!selectScope.contains(valueArr[i])){
							validResult.add(valueArr[i]);
						}
					}
					if(validResult.size() > 0) {
						isOk = false;
						msg = "[" + String.join(",",validResult) + "]选项不存在";
					}
				}
			}
		}
		JSONObject result = new JSONObject();
		result.put("name", title);
		result.put("name2","扩展<" + title + ">");
		result.put("isOk", isOk);
		result.put("msg", BatchUtil.specialCharTransfer(msg));
		result.put("value",BatchUtil.specialCharTransfer(value));
		return result;
	}

	/**
	 * Splits on commas into a set, so repeated options collapse; String.split drops trailing empty
	 * entries but keeps inner ones, such as the middle one in "a,,b".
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
