// Stand-in for the platform: the connection center's connector types, as the apps registered them (CCConnectorPluginProfile).
package com.evvalio.bpms.cc;

import com.evvalio.apps.resource.plugin.profile.CCConnectorPluginProfile;

import java.util.LinkedHashMap;
import java.util.Map;

public class CCLoader {
    private static final Map<String, CCConnectorPluginProfile> NODES = new LinkedHashMap<>();

    public static void register(CCConnectorPluginProfile p) {
        NODES.put(p.getType(), p);
    }

    /** the connector registered under the type, or null */
    public static CCConnectorPluginProfile getNode(String type) {
        return NODES.get(type);
    }
}
