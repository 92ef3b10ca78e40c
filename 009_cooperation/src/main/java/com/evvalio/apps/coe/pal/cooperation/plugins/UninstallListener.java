/*
 * Deletes all cooperation data through CoeCooperationAPIManager after the app is uninstalled;
 * before() returns true so the uninstall proceeds.
 */
package com.evvalio.apps.coe.pal.cooperation.plugins;

import com.evvalio.apps.coe.pal.cooperation.CoeCooperationAPIManager;
import com.evvalio.apps.listener.AppListener;
import com.evvalio.apps.resource.AppContext;

public class UninstallListener implements AppListener {

	@Override
	public boolean before(AppContext appContext) {
		return true;
	}

	@Override
	public void after(AppContext appContext) {
		CoeCooperationAPIManager.getInstance().removeAllCooperation();
	}

}
