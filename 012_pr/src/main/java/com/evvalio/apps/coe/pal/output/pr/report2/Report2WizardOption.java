package com.evvalio.apps.coe.pal.output.pr.report2;

import com.evvalio.bpms.commons.mvc.view.ActionWeb;
import com.evvalio.bpms.server.UserContext;

public class Report2WizardOption  extends ActionWeb{

	public Report2WizardOption(UserContext userContext) {
		super(userContext);
	}

	public Report2WizardOption() {
		super();
	}
	
	/**
	 * Returns a fixed string, so every parameter, including the wizard JSON, is ignored for this
	 * report.
	 */
	public String getOption(String teamId, String wsId, String lang, String wizardJsonData) {
		//you should load cache data from here if you use options var
		return "hi! PR";
	}
	
	
}
