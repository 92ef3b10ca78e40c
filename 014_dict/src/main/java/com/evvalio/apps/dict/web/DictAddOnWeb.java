/*
 * Serves the add-on's main page by rendering a portal page for the dictionary app through
 * SysDWPortalWeb with a fixed object identifier.
 */
package com.evvalio.apps.dict.web;

import com.evvalio.bpms.commons.addons.AddOnsInterface;
import com.evvalio.bpms.dw.exec.web.SysDWPortalWeb;
import com.evvalio.bpms.server.UserContext;

public class DictAddOnWeb implements AddOnsInterface {


	@Override
	public String mainPage(UserContext context) {
		SysDWPortalWeb web = new SysDWPortalWeb(context,"","com.evvalio.apps.dict");          
		return web.getPortalWeb("","obj_ea508999a30e48ebb1c2e96e797f19b1","","1","");
	}
	
}
