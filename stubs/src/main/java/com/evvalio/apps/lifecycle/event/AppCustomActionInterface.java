// Stand-in for the platform: an app's custom actions on install and on distribution.
package com.evvalio.apps.lifecycle.event;

import com.evvalio.apps.lifecycle.dist.DistContext;
import com.evvalio.apps.resource.AppContext;

public interface AppCustomActionInterface {
    void install(AppContext app);

    void dist(AppContext app, DistContext distCtx);
}
