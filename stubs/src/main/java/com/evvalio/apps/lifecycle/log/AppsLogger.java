// Stand-in for the platform: an app's log; writes to the host's standard error.
package com.evvalio.apps.lifecycle.log;

import com.evvalio.apps.resource.AppContext;

public class AppsLogger {
    public static void warn(AppContext app, String msg) {
        System.err.println("[WARN][" + (app == null ? "" : app.getId()) + "] " + msg);
    }

    public static void info(AppContext app, String msg) {
        System.err.println("[INFO][" + (app == null ? "" : app.getId()) + "] " + msg);
    }

    public static void warn(AppContext app, String msg, String solution) {
        warn(app, msg + " " + solution);
    }

    public static void err(AppContext app, String msg) {
        System.err.println("[ERR][" + (app == null ? "" : app.getId()) + "] " + msg);
    }

    public static void err(AppContext app, String msg, String solution) {
        err(app, msg + " " + solution);
    }
}
