/*
 * Serves the workbench home page add-on by rendering WorkbenchWeb's workbench content for the
 * current user with two empty string arguments.
 */
package com.evvalio.apps.workbench;

import com.evvalio.apps.workbench.web.WorkbenchWeb;
import com.evvalio.bpms.commons.addons.AddOnsInterface;
import com.evvalio.bpms.server.UserContext;

/**
 * 工作台主页的Add-On
 * 
 */
public class WorkbenchAddOn implements AddOnsInterface {
	@Override
	public String mainPage(UserContext me) {
		WorkbenchWeb web = new WorkbenchWeb();
		return web.showWorkBenchContent(me, "", "");
	}
}
