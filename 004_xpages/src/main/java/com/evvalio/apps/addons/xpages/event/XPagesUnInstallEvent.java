/*
 * Lifecycle listener for uninstalling the add-on. Both hooks only log, before returns true, and
 * nothing is removed from the caches or from template storage.
 */
package com.evvalio.apps.addons.xpages.event;

import com.evvalio.apps.listener.AppListener;
import com.evvalio.apps.resource.AppContext;

/**
 * 卸载插件
 *
 */
public class XPagesUnInstallEvent implements AppListener {

	@Override
	public void after(AppContext ctx) {
		System.out.println( "app after uninstall");
	}

	@Override
	public boolean before(AppContext ctx) {
		System.out.println( "app before uninstall");
		return true;
	}

}
