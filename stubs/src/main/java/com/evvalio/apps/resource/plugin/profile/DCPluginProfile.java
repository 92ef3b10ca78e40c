// Stand-in for the platform: a file repository (DC) registration; the host keeps its files under the data folder.
package com.evvalio.apps.resource.plugin.profile;

public class DCPluginProfile extends AWSPluginProfile {
    private final String repositoryName;
    private final String processorClass;
    private final String desc;
    private final boolean autoClean;

    public DCPluginProfile(String repositoryName, String processorClass, String desc, boolean autoClean) {
        this.repositoryName = repositoryName;
        this.processorClass = processorClass;
        this.desc = desc;
        this.autoClean = autoClean;
    }

    public String getRepositoryName() {
        return repositoryName;
    }

    public String getProcessorClass() {
        return processorClass;
    }

    public String getDesc() {
        return desc;
    }

    public boolean isAutoClean() {
        return autoClean;
    }

    /** the last flag (a repository the platform keeps, not a temporary one) changes nothing here */
    public DCPluginProfile(String repositoryName, String processorClass, String desc, boolean autoClean, boolean keep) {
        this(repositoryName, processorClass, desc, autoClean);
    }
}
