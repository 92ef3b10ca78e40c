// Stand-in for the platform: a loaded app, read from its manifest.xml.
package com.evvalio.apps.resource;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AppContext {
    private final String id;
    private final String name;
    private final String version;
    private final List<AppContextRequire> requires = new ArrayList<>();
    private final Map<String, String> properties = new LinkedHashMap<>();

    public AppContext(String id, String name, String version) {
        this.id = id;
        this.name = name;
        this.version = version;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public List<AppContextRequire> getRequires() {
        return requires;
    }

    public Map<String, String> getProperties() {
        return properties;
    }

    /** the app's 64px icon, relative to the portal's page */
    public String getIcon64Url(com.evvalio.bpms.server.UserContext user) {
        return "../apps/" + id + "/img/icon64.png";
    }

    public String getIcon96FilePath() {
        return getIcon96Url(null);
    }

    /** the app's 96px icon, relative to the portal's page */
    public String getIcon96Url(com.evvalio.bpms.server.UserContext user) {
        return "../apps/" + id + "/img/icon96.png";
    }

    public ClassLoader getBindClassLoader() {
        return AppContext.class.getClassLoader();
    }

    @Override
    public String toString() {
        return id;
    }

    /** the app's 16px icon, relative to the portal's page */
    public String getIcon16Url(com.evvalio.bpms.server.UserContext user) {
        return "../apps/" + id + "/img/icon16.png";
    }

    public String getNameI18N() {
        return name;
    }

    /** the app's icon font; the stand-in has none (empty), the icon URLs stand */
    public String getIconFontCode() {
        return "";
    }

    public String getIconFontColor() {
        return "";
    }

    /** a loaded app runs */
    public String getRuntimeState() {
        return "ACTIVE";
    }

    /** the app's mobile profile: no app here has one */
    public com.evvalio.emm.mam.apps.MobileAppsResource.MobileAppProfile getMobileAppProfile() {
        return null;
    }
}
