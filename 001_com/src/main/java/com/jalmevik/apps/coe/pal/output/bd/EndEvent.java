/*
 * Declares an app listener whose after hook does nothing and whose before hook always returns
 * false.
 */
package com.jalmevik.apps.coe.pal.output.bd;

import com.evvalio.apps.listener.AppListener;
import com.evvalio.apps.resource.AppContext;

/**
 * 
 * 类功能说明：应用出口消息通知
 * 
 */
public class EndEvent implements AppListener {

	@Override
	public void after(AppContext ctx) {
	}

	@Override
	public boolean before(AppContext arg0) {
		return false;
	}

}
