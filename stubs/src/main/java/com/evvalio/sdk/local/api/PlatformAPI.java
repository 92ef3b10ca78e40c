// Stand-in for the platform: the platform's mode (not SaaS here).
package com.evvalio.sdk.local.api;

public class PlatformAPI {

    public boolean isSaaSModel() {
        return false;
    }
}
