/*
 * Turns an expression call with two parameters into a one-element condition list, returned as a
 * string, that matches a text field equal to a value.
 */
package com.evvalio.apps.coe.pal.pal.expression;

import com.evvalio.bpms.commons.at.AbstExpression;
import com.evvalio.bpms.commons.at.ExpressionContext;
import com.evvalio.exception.AWSExpressionException;

public class GetDWConditionExpression extends AbstExpression {

	
	public GetDWConditionExpression(ExpressionContext atContext, String expressionValue) {
		super(atContext, expressionValue);
	}

	@Override
	public String execute(String expression) throws AWSExpressionException {
		String result = "";
		//	获取参数1
		String fieldName = getParameter(expression, 1);
		//	获取参数2
		String fieldValue = getParameter(expression, 2);
		//	文本字段等值条件
		result = "[{tp:'TEXT',cp:'=',fd:'" + fieldName + "',cv:'" + fieldValue + "'}]";
		return result;
	}

}
