/*
 * Install listener that always lets installation go ahead, by returning true from before, and does
 * nothing afterwards.
 */
package com.evvalio.apps.coe.pal.cooperation.plugins;

import com.evvalio.apps.listener.AppListener;
import com.evvalio.apps.resource.AppContext;

public class InstallListener implements AppListener{

	@Override
	public boolean before(AppContext appContext) {
		return true;
	}

	@Override
	public void after(AppContext appContext) {

	}
}
