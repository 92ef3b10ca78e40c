// Stand-in for the platform: the process repository; no process documents are kept here.
package com.evvalio.sdk.local.api;

public class RepositoryAPI {

    public String getProcessDocument(String processDefId) {
        return "";
    }
}
