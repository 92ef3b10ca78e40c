/*
 * Hooks into the app lifecycle as an AppListener whose before always returns true and whose after
 * does nothing.
 */
package com.evvalio.apps.coe.pal.plugin;

import com.evvalio.apps.listener.AppListener;
import com.evvalio.apps.resource.AppContext;

public class InstallListener implements AppListener {
    @Override
    public void after(AppContext appContext) {
    }

    @Override
    public boolean before(AppContext appContext) {
        return true;
    }
}
