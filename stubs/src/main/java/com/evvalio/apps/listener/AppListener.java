// Stand-in for the platform: an app's install/start/upgrade listener named in its manifest.
package com.evvalio.apps.listener;

import com.evvalio.apps.resource.AppContext;

public interface AppListener {
    boolean before(AppContext app);

    void after(AppContext app);
}
