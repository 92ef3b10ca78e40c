/*
 * App listener whose before hook returns false and whose after hook does nothing.
 */
package com.jalmevik.apps.coe.pal.output.zd;

import com.evvalio.apps.listener.AppListener;
import com.evvalio.apps.resource.AppContext;

public class EndEvent implements AppListener {

	@Override
	public boolean before(AppContext appCtx) {
		return false;
	}

	@Override
	public void after(AppContext appCtx) {
		
	}

}
