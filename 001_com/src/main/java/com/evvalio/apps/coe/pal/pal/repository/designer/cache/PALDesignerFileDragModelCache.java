/*
 * Holds one dragged-in BaseModel per UUID, with no version level, in the CacheManager-registered
 * instance: putDrag overwrites the entry, getDrag reads it and popDrag reads it and then removes
 * it.
 */
package com.evvalio.apps.coe.pal.pal.repository.designer.cache;

import com.evvalio.apps.coe.pal.pal.repository.designer.model.BaseModel;
import com.evvalio.apps.coe.pal.system.logger.CoeLogger;
import com.evvalio.apps.resource.plugin.profile.CachePluginProfile;
import com.evvalio.bpms.commons.cache.Cache;
import com.evvalio.bpms.commons.cache.CacheManager;

/**
 * 拖放的缓存
 */
public class PALDesignerFileDragModelCache extends Cache<String, BaseModel> {

	public PALDesignerFileDragModelCache(CachePluginProfile profile) {
		super(profile);
	}

	@Override
	public void load() {
	}

	/**
	 * 将数据存入缓存
	 *
	 * @param model
	 */
	public void putDrag(BaseModel model) {
		// A null model is logged and ignored, leaving any existing entry for its UUID in place.
		if (model == null) {
			CoeLogger.warn("存储的coe定义模型为空,模型缓存失败，");
			return;
		}
		getCache().put(model.getUUID(), model);
	}

	/**
	 * 从缓存删除并返回模型数据
	 *
	 * @param UUID
	 *            设计器流程定义的唯一标识
	 * @return BaseModel
	 */
	public BaseModel popDrag(String UUID) {
		if (UUID == null || "".equals(UUID.trim())) {
			CoeLogger.err("定义模型的唯一标识不能为空.:[" + UUID + "]");
		}
		// Reading before removing lets the caller get the model back; an unknown UUID yields null
		// and the remove changes nothing.
		BaseModel model = getCache().get(UUID);
		// 同时删除缓存
		getCache().remove(UUID);
		return model;
	}

	/**
	 * 从缓存返回模型数据
	 *
	 * @param UUID
	 *            设计器流程定义的唯一标识
	 * @return BaseModel
	 */
	public BaseModel getDrag(String UUID) {
		if (UUID == null || "".equals(UUID.trim())) {
			CoeLogger.err("定义模型的唯一标识不能为空.:[" + UUID + "]");
		}
		return getCache().get(UUID);
	}

	/**
	 * 获取Cache单例
	 * 
	 */
	public static PALDesignerFileDragModelCache getCache() {
		return (PALDesignerFileDragModelCache) CacheManager.getCache(PALDesignerFileDragModelCache.class);
	}

}
