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

    /** the name in the server's language: the manifest has one name */
    public String getNameI18N() {
        return getName();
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

    /** a loaded app runs */
    public String getRuntimeState() {
        return "ACTIVE";
    }

    /** the app's folder (where its manifest.xml is), ending with a separator */
    public String getPath() {
        java.net.URL manifest = getBindClassLoader().getResource(id + "/manifest.xml");
        if (manifest == null) {
            return id + java.io.File.separator;
        }
        try {
            return new java.io.File(manifest.toURI()).getParentFile().getPath() + java.io.File.separator;
        } catch (java.net.URISyntaxException e) {
            throw new IllegalStateException(e);
        }
    }

    /** the app's 16px icon */
    public String getIcon16Url(com.evvalio.bpms.server.UserContext uc) {
        return "../apps/" + getId() + "/img/icon16.png";
    }

    /** the icon font code and colour of the app: the manifests give none */
    public String getIconFontCode() {
        return "";
    }

    public String getIconFontColor() {
        return "";
    }

    /** the app's mobile profile: no app here has one */
    public com.evvalio.emm.mam.apps.MobileAppsResource.MobileAppProfile getMobileAppProfile() {
        return null;
    }
}
