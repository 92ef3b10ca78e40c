/*
 * Resolves a dictionary item's value inside an @-expression. The expression's first three
 * parameters give the dictionary key, the item number and the field name, and the result comes
 * from the platform dictionary API.
 */
package com.evvalio.apps.dict.at;

import com.evvalio.bpms.commons.at.AbstExpression;
import com.evvalio.bpms.commons.at.ExpressionContext;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.sdk.local.SDK;

public class DictValueExpression extends AbstExpression{

	public DictValueExpression(ExpressionContext atContext, String expressionValue) {
		super(atContext, expressionValue);
	}

	@Override
	public String execute(String expression) {
		String dictKey = getParameter(expression, 1);
		String itemNo = getParameter(expression, 2);
		String fieldName = getParameter(expression, 3);//字典字段名，一般为CNNAME、ENNAME、BIG5NAME
		String lang = "cn";
		try {
			// If the user context cannot be read, the exception is swallowed and lang keeps "cn".
			lang = super.getExpressionContext().getUserContext().getLanguage();
		} catch (Exception e1) {
		}
		if(UtilString.isEmpty(fieldName)){
			// For example, a user language of "en" selects the ENNAME field.
			fieldName = lang.toUpperCase()+"NAME";//默认为当前用户语言的名称字段
		}
		try {
			return SDK.getDictAPI().getValue("com.evvalio.apps.dict", dictKey, itemNo,fieldName);
		} catch (Exception e) {
			return "";
		}
	}

}
