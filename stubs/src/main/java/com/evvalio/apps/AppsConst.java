// Stand-in for the platform: its constants. APPS_ROOT is the apps folder under the host's data folder;
// each loaded app has its install folder there (apps/install/<appId>/). It also stands as the app id
// under which the platform's own texts are kept (I18nRes.findValue, which ships no translations).
package com.evvalio.apps;

import com.evvalio.host.Host;

import java.io.File;

public class AppsConst {
    public static final String APPS_ROOT = new File(Host.dataDir(), "apps").getAbsolutePath() + File.separator;
}
