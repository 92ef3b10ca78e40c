/*
 * Evaluates the expression by counting the working user tasks of the user named in its first
 * parameter and returning the count as a string.
 */
package com.evvalio.apps.workbench.aslp;

import com.evvalio.bpms.commons.at.AbstExpression;
import com.evvalio.bpms.commons.at.ExpressionContext;
import com.evvalio.exception.AWSExpressionException;
import com.evvalio.sdk.local.SDK;

/**
 * @getTodoTaskNum(@uid)：该用户的待办任务总数
 */
public class TodoTaskNumExpress extends AbstExpression {

	public TodoTaskNumExpress(ExpressionContext atContext, String expressionValue) {
		super(atContext, expressionValue);
	}

	@Override
	public String execute(String param) throws AWSExpressionException {
		// Takes the first expression parameter as the user id, trimming surrounding spaces.
		String uid = getParameter(param, 1).trim();
		return SDK.getTaskQueryAPI().target(uid).userTaskOfWorking().count() + "";
	}
}
