/*
 * String-to-string cache reached through CacheManager by its class; load adds nothing, so entries
 * exist only after put calls, such as BPMNDao.store pairing a model UUID with itself.
 */
package com.evvalio.apps.coe.pal.pal.repository.designer.cache;

import com.evvalio.apps.resource.plugin.profile.CachePluginProfile;
import com.evvalio.bpms.commons.cache.Cache;
import com.evvalio.bpms.commons.cache.CacheManager;

/*
 * 流程设计器 流程关联规则的实现流程定义id缓存
 */
public class CoeDesignerImageCache extends Cache<String, String> {

	public CoeDesignerImageCache(CachePluginProfile profile) {
		super(profile);
	}

	@Override
	protected void load() {
	}

	public static CoeDesignerImageCache getCache() {
		return (CoeDesignerImageCache) CacheManager.getCache(CoeDesignerImageCache.class);
	}

}
