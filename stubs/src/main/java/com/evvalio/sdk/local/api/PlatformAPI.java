// Stand-in for the platform: the platform's own settings (not SaaS here); the host speaks one language (Chinese).
package com.evvalio.sdk.local.api;

import com.evvalio.bpms.server.conf.portal.LanguageModel;

import java.util.ArrayList;
import java.util.List;

public class PlatformAPI {

    public boolean isSaaSModel() {
        return false;
    }

    public List<LanguageModel> getlanguages() {
        List<LanguageModel> list = new ArrayList<>();
        list.add(new LanguageModel("cn", "简体中文"));
        return list;
    }

    public AWSEngine getAWSEngine() {
        return new AWSEngine();
    }

    /** the server engine: startup starts the host (settings from host.properties and the system properties) */
    public static class AWSEngine {
        public void startup(java.util.Properties overrides) throws Exception {
            com.evvalio.host.Host.start(overrides == null ? new java.util.Properties() : overrides);
        }
    }

    public String getPortalUrl() {
        return com.evvalio.sdk.local.SDK.getConfAPI().getPortalUrl();
    }
}
