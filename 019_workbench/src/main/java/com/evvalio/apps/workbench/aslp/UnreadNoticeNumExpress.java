package com.evvalio.apps.workbench.aslp;

import com.evvalio.apps.workbench.dao.Workbench;
import com.evvalio.bpms.commons.at.AbstExpression;
import com.evvalio.bpms.commons.at.ExpressionContext;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.exception.AWSExpressionException;

/**
 * @getUnreadNoticeNum(@uid)：该用户未阅读的通知任务数
 */
public class UnreadNoticeNumExpress extends AbstExpression {

	public UnreadNoticeNumExpress(ExpressionContext atContext, String expressionValue) {
		super(atContext, expressionValue);
	}

	@Override
	public String execute(String param) throws AWSExpressionException {
		// An unknown uid yields "0" rather than an error, so the expression always gives a number.
		UserContext user = UserContext.fromUID(getParameter(param, 1).trim());
		if (user == null) {
			return "0";
		}
		return new Workbench().getNoreadNoticeCount(user) + "";
	}
}
