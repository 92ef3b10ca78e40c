// Stand-in for the platform: an app's Plugins class; the host calls register when it loads the app.
package com.evvalio.apps.listener;

import com.evvalio.apps.resource.AppContext;
import com.evvalio.apps.resource.plugin.profile.AWSPluginProfile;

import java.util.List;

public interface PluginListener {
    List<AWSPluginProfile> register(AppContext context);
}
