/*
 * App install listener that lets installation go ahead by returning true from before, and does
 * nothing afterwards.
 */
package com.evvalio.apps.dict.event;

import com.evvalio.apps.listener.AppListener;
import com.evvalio.apps.resource.AppContext;

public class InstallEvent implements AppListener {

	@Override
	public boolean before(AppContext act) {
		return true;
	}

	@Override
	public void after(AppContext act) {

	}

}
