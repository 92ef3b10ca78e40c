// Stand-in for the platform: an app's own actions at its distribution, install, upgrade and uninstall.
package com.evvalio.apps.lifecycle.event;

import com.evvalio.apps.lifecycle.dist.DistContext;
import com.evvalio.apps.resource.AppContext;

public interface AppCustomActionInterface {
    void dist(AppContext app, DistContext distCtx);

    void install(AppContext app);

    void upgrade(AppContext app);

    void uninstall(AppContext app);
}
