/*
 * App lifecycle listener whose after hook does nothing and whose before hook always returns true.
 */
package com.evvalio.apps.cc.rds.event;

import com.evvalio.apps.listener.AppListener;
import com.evvalio.apps.resource.AppContext;

public class AppStart implements AppListener {


    @Override
    public void after(AppContext appContext) {


    }

    @Override
    public boolean before(AppContext appContext) {
       return true;
    }
}
