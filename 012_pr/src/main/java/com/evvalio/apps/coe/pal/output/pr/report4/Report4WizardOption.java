/*
 * Wizard option action for this report; getOption ignores all its arguments and returns a fixed
 * greeting string.
 */
package com.evvalio.apps.coe.pal.output.pr.report4;

import com.evvalio.bpms.commons.mvc.view.ActionWeb;
import com.evvalio.bpms.server.UserContext;

public class Report4WizardOption extends ActionWeb{
	
	public Report4WizardOption(UserContext userContext) {
		super(userContext);
	}
	
	public Report4WizardOption() {
	}
	
	
	public String getOption(String teamId,String wsId,String lang,String wizardJsonData){
		return "hi! PR";
	}

}
