/*
 * Expression that takes a department name as its first parameter and returns SENDPERSON from the
 * BO_ACT_CONSULTATION_SEND_PRO record whose DEPNAME matches, or null when no record matches.
 */
package com.evvalio.apps.coe.pal.publisher.at;

import com.evvalio.bpms.bo.engine.BO;
import com.evvalio.bpms.commons.at.AbstExpression;
import com.evvalio.bpms.commons.at.ExpressionContext;
import com.evvalio.sdk.local.SDK;

public class ConfigurationSendMessageAt extends AbstExpression {
	
	public ConfigurationSendMessageAt(ExpressionContext atContext, String expressionValue)
	  {
	    super(atContext, expressionValue);
	  }
	
	@Override
	public String execute(String expression) {
		String depName = this.getParameter(expression, 1);
		// detail() yields one matching record, or null when there is none.
		BO act_sendpublishmessage = (BO) SDK.getBOAPI().query("BO_ACT_CONSULTATION_SEND_PRO").addQuery("DEPNAME=", depName).detail();
		String sendperson = null;
		if(act_sendpublishmessage != null){
			sendperson = act_sendpublishmessage.getString("SENDPERSON");
		}
		return sendperson;
	}

}
