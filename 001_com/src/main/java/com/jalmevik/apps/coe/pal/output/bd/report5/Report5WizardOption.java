/*
 * Wizard option action whose getOption ignores every argument and returns a fixed greeting; either
 * constructor can create it.
 */
package com.jalmevik.apps.coe.pal.output.bd.report5;

import com.evvalio.bpms.commons.mvc.view.ActionWeb;
import com.evvalio.bpms.server.UserContext;

public class Report5WizardOption extends ActionWeb {
	public Report5WizardOption(UserContext uc) {
		super(uc);
	}
	public Report5WizardOption() {}
	

	public String getOption(String teamId, String wsId, String lang, String wizardJsonData){
		return "hi! BD";
	}
}
