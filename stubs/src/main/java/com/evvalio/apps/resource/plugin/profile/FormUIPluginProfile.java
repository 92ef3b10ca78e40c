// Stand-in for the platform: a form UI component registration; the host's form stand-in creates the
// component class with a UIContext and asks it for its display value.
package com.evvalio.apps.resource.plugin.profile;

public class FormUIPluginProfile extends AWSPluginProfile {
    private final String groupName;
    private final String id;
    private final String className;
    private final String title;
    private boolean deprecated;
    private int engineVersion = 1;

    public FormUIPluginProfile(String groupName, String id, String className, String title, String desc, boolean f1, boolean f2,
            boolean f3, boolean f4, boolean f5, boolean f6, boolean f7, boolean f8, boolean f9) {
        this.groupName = groupName;
        this.id = id;
        this.className = className;
        this.title = title;
    }

    public FormUIPluginProfile setDeprecated(boolean deprecated) {
        this.deprecated = deprecated;
        return this;
    }

    public FormUIPluginProfile setEngineVersion(int engineVersion) {
        this.engineVersion = engineVersion;
        return this;
    }

    public String getId() {
        return id;
    }

    public String getClassName() {
        return className;
    }

    public boolean isDeprecated() {
        return deprecated;
    }
}
