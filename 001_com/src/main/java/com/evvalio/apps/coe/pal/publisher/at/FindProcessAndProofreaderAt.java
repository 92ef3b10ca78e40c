/*
 * Expression that takes a department as its first parameter and returns DEAPRTMNUM from the
 * BO_ACT_PROCESSMANAGER record whose ORGDEPART equals it, or null when there is no such record.
 */
package com.evvalio.apps.coe.pal.publisher.at;

import com.evvalio.bpms.bo.engine.BO;
import com.evvalio.bpms.commons.at.AbstExpression;
import com.evvalio.bpms.commons.at.ExpressionContext;
import com.evvalio.sdk.local.SDK;

public class FindProcessAndProofreaderAt extends AbstExpression {
	
	public FindProcessAndProofreaderAt(ExpressionContext atContext, String expressionValue)
	  {
	    super(atContext, expressionValue);
	  }

	@Override
	public String execute(String expression) {
		//按传入的部门查找部门经理
		String departmanager = null;
		String orgdepart = this.getParameter(expression, 1);
		// detail() yields one matching record, or null when none exists, which leaves the result
		// null.
		BO bo_act_processmanager = (BO) SDK.getBOAPI().query("BO_ACT_PROCESSMANAGER").addQuery("ORGDEPART=", orgdepart).detail();
		if(bo_act_processmanager != null){
			departmanager = bo_act_processmanager.getString("DEAPRTMNUM");
		}
		return departmanager;
	}

}
