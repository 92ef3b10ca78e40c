/*
 * A platform cache maps a user ID to copied shape data and starts empty. getCache returns the
 * instance registered with CacheManager.
 */
package com.evvalio.apps.coe.pal.pal.repository.designer.relation.manager;

import com.evvalio.apps.resource.plugin.profile.CachePluginProfile;
import com.evvalio.bpms.commons.cache.Cache;
import com.evvalio.bpms.commons.cache.CacheManager;

/**
 * 用户自定义复制的图形：key为用户ID，value为复制内容、来源文件与关联
 */
@SuppressWarnings("rawtypes")
public class DesignerShapeCopyCache extends Cache<String, Object> {

    public DesignerShapeCopyCache(CachePluginProfile profile) {
        super(profile);
    }

    @Override
    protected void load() {
    }

    public static DesignerShapeCopyCache getCache() {
        return (DesignerShapeCopyCache) CacheManager.getCache(DesignerShapeCopyCache.class);
    }
}
