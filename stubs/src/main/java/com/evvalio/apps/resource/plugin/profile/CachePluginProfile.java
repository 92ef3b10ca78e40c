// Stand-in for the platform: a cache registration; the host creates the cache class with this profile and loads it.
package com.evvalio.apps.resource.plugin.profile;

import com.evvalio.bpms.commons.cache.Cache;

public class CachePluginProfile extends AWSPluginProfile {
    private final Class<? extends Cache> cacheClass;
    private int maxElements;

    public CachePluginProfile(Class<? extends Cache> cacheClass) {
        this.cacheClass = cacheClass;
    }

    public CachePluginProfile maxElements(int maxElements) {
        this.maxElements = maxElements;
        return this;
    }

    public Class<? extends Cache> getCacheClass() {
        return cacheClass;
    }

    public int getMaxElements() {
        return maxElements;
    }
}
