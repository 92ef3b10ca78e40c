// Stand-in for the platform: its constants. APPS_ROOT is the apps folder under the host's data folder;
// each loaded app has its install folder there (apps/install/<appId>/).
package com.evvalio.apps;

import com.evvalio.host.Host;

import java.io.File;

public class AppsConst {
    public static final String APPS_ROOT = new File(Host.dataDir(), "apps").getAbsolutePath() + File.separator;
}
