// Stand-in for the platform: the file repositories (DC) that the apps registered.
package com.evvalio.bpms.server.fs.dc;

import com.evvalio.apps.resource.plugin.profile.DCPluginProfile;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DCProfileManager {
    private static final Map<String, DCPluginProfile> PROFILES = new ConcurrentHashMap<>();

    public static DCPluginProfile getDCProfile(String appId, String repositoryName) {
        return PROFILES.get(appId + "/" + repositoryName);
    }

    public static void register(DCPluginProfile profile) {
        PROFILES.put(profile.getAppContext().getId() + "/" + profile.getRepositoryName(), profile);
    }
}
