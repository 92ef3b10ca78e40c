package com.evvalio.apps.coe.pal.publisher.at;

import com.evvalio.bpms.bo.engine.BO;
import com.evvalio.bpms.commons.at.AbstExpression;
import com.evvalio.bpms.commons.at.ExpressionContext;
import com.evvalio.exception.AWSExpressionException;
import com.evvalio.sdk.local.SDK;

public class GetPALFilePublisherAt extends AbstExpression {
	public GetPALFilePublisherAt(ExpressionContext atContext, String expressionValue)
	  {
	    super(atContext, expressionValue);
	  }
	@Override
	public String execute(String expression) throws AWSExpressionException {
		String fileIds=this.getParameter(expression, 1);
		String targets="";
		// Returns one creator per file id, in input order, so repeated ids give repeated users.
		String [] ids=fileIds.split(",");
		for(String fileId:ids) {
			// The record with the highest ISEND comes first, then order by creation. A file with
			// no record gives null and is skipped.
			BO bo=SDK.getBOAPI().query("BO_ACT_COE_PUBLISH_N").addQuery("PUBLISHFILEID=", fileId).orderBy("ISEND").desc().orderByCreated().detail();
			if(bo==null) {
				continue;
			}
			targets+=bo.getCreateUser()+",";
		}
		// Drops the trailing comma. If no id had a record, no comma was added and nothing is dropped.
		if(targets.length()>0) {
			targets=targets.substring(0,targets.length()-1);
		}
		return targets;
	}

}
