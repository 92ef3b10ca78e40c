// Stand-in for the platform: an app's full-text search repository (see FullSearchAPI).
package com.evvalio.apps.resource.plugin.profile;

public class FullSearchPluginProfile extends AWSPluginProfile {
    private final String repositoryName;
    private final boolean flag;
    private final String desc;

    public FullSearchPluginProfile(String repositoryName, boolean flag, String desc) {
        this.repositoryName = repositoryName;
        this.flag = flag;
        this.desc = desc;
    }

    public String getRepositoryName() {
        return repositoryName;
    }

    public String getDesc() {
        return desc;
    }
}
