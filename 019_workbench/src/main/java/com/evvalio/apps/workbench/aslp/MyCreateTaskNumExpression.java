package com.evvalio.apps.workbench.aslp;

import com.evvalio.bpms.commons.at.AbstExpression;
import com.evvalio.bpms.commons.at.ExpressionContext;
import com.evvalio.exception.AWSExpressionException;
import com.evvalio.sdk.local.SDK;
import com.evvalio.sdk.local.api.ProcessQueryAPI;

/**
 * at函数：myCreateTaskNum 我已创建的流程数量
 */
public class MyCreateTaskNumExpression extends AbstExpression{

	public MyCreateTaskNumExpression(ExpressionContext atContext, String expressionValue) {
		super(atContext, expressionValue);
	}
	
	@Override
	public String execute(String expression) throws AWSExpressionException {
		// A missing first parameter makes trim throw, so this needs the uid argument.
		String uid = getParameter(expression, 1).trim();//流程创建人
		ProcessQueryAPI processQuery = SDK.getProcessQueryAPI().createBy(uid).process();
		return processQuery.count() + "";
	}

}
