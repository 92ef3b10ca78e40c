/*
 * Implements the app lifecycle listener with a before hook that returns false and an after hook
 * that does nothing.
 */
package com.evvalio.apps.coe.pal.output.pr;

import com.evvalio.apps.listener.AppListener;
import com.evvalio.apps.resource.AppContext;

public class EndEvent implements AppListener{

	@Override
	public boolean before(AppContext arg0) {

		return false;
	}

	@Override
	public void after(AppContext arg0) {

		
	}

}
