/*
 * Cancels the two shared CoEConstant timers once the app stops, ignoring IllegalStateException,
 * and before() always returns true so stopping proceeds.
 */
package com.evvalio.apps.coe.pal.plugin;

import com.evvalio.apps.coe.pal.constant.CoEConstant;
import com.evvalio.apps.listener.AppListener;
import com.evvalio.apps.resource.AppContext;

public class StopListener implements AppListener {
	
	@Override
	public void after(AppContext appContext) {
		try {
			CoEConstant.timer1.cancel();
			CoEConstant.timer2.cancel();
		} catch (IllegalStateException illEx) {
		}
	}


	@Override
	public boolean before(AppContext appContext) {
		return true;
	}

}
