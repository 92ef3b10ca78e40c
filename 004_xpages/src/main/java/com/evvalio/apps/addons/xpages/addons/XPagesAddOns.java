/*
 * Supplies the add-on main page for AddOnsInterface from XPagesWeb.getHome, using an XPagesWeb
 * built without the caller's context.
 */
package com.evvalio.apps.addons.xpages.addons;

import com.evvalio.apps.addons.xpages.web.XPagesWeb;
import com.evvalio.bpms.commons.addons.AddOnsInterface;
import com.evvalio.bpms.server.UserContext;

public class XPagesAddOns implements AddOnsInterface {

	@Override
	public String mainPage(UserContext ctx) {
		
		XPagesWeb web = new XPagesWeb();
		return web.getHome();
	}

}
