// Stand-in for the platform: the console log.
package com.evvalio.sdk.local.api;

public class LogAPI {
    public void consoleInfo(String msg) {
        System.out.println("[info] " + msg);
    }

    public void consoleErr(String msg) {
        System.err.println("[err] " + msg);
    }
}
