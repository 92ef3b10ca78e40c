/*
 * Expression returning, as a string, the count from the history task query filtered by
 * userTaskOfWorking and targeted at a user UID. The UID is the first expression parameter,
 * trimmed; a count of 12 returns "12".
 */
package com.evvalio.apps.workbench.aslp;

import com.evvalio.bpms.commons.at.AbstExpression;
import com.evvalio.bpms.commons.at.ExpressionContext;
import com.evvalio.exception.AWSExpressionException;
import com.evvalio.sdk.local.SDK;
import com.evvalio.sdk.local.api.HistoryTaskQueryAPI;

public class HistoryTaskNumExpression  extends AbstExpression {

	@Override
	public String execute(String param) throws AWSExpressionException {
		String uid = getParameter(param, 1).trim();

		HistoryTaskQueryAPI historyTaskQuery = SDK.getHistoryTaskQueryAPI().userTaskOfWorking().target(uid);

		return historyTaskQuery.count() + "";
	}
	public HistoryTaskNumExpression(ExpressionContext atContext, String expressionValue) {
		super(atContext, expressionValue);
	}
	
}
