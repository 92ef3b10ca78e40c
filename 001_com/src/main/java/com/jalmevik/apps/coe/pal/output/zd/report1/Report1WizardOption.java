/*
 * Wizard option action that returns the fixed text "hi! ZD" whatever its arguments; the second
 * constructor takes no user context.
 */
package com.jalmevik.apps.coe.pal.output.zd.report1;

import com.evvalio.bpms.commons.mvc.view.ActionWeb;
import com.evvalio.bpms.server.UserContext;

public class Report1WizardOption extends ActionWeb {
	public Report1WizardOption(UserContext uc) {
		super(uc);
	}
	public Report1WizardOption() {}
	

	public String getOption(String teamId, String wsId, String lang, String wizardJsonData){
		return "hi! ZD";
	}
}
