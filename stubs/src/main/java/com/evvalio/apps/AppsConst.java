// Stand-in for the platform: the platform's app constants.
package com.evvalio.apps;

public class AppsConst {
    /** the app id under which the platform's own texts are kept */
    public static final String APPS_ROOT = "_bpm.platform";
}
