package com.evvalio.apps.coe.pal.output.pr.report3;

import com.evvalio.bpms.commons.mvc.view.ActionWeb;
import com.evvalio.bpms.server.UserContext;

public class Report3WizardOption extends ActionWeb{

	public Report3WizardOption(UserContext userContext) {
		super(userContext);
	}

	public Report3WizardOption() {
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
