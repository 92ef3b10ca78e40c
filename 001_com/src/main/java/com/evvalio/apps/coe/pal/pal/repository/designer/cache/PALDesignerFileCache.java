/*
 * Keeps designer models per definition UUID, each UUID mapping to a HashMap from version number to
 * BaseModel, inside the instance CacheManager registers for this class; put merges one model into
 * its UUID's map, get reads one version and pop removes one version, and load adds nothing, so
 * entries exist only after put.
 */
package com.evvalio.apps.coe.pal.pal.repository.designer.cache;

import com.evvalio.apps.coe.pal.pal.repository.designer.model.BaseModel;
import com.evvalio.apps.coe.pal.system.logger.CoeLogger;
import com.evvalio.apps.resource.plugin.profile.CachePluginProfile;
import com.evvalio.bpms.commons.cache.Cache;
import com.evvalio.bpms.commons.cache.CacheManager;

import java.util.HashMap;

/**
 * 
 * 构造设计器运行时缓存.
 *         缓存的key 为流程定义的UUID. value 为 map <Integer: 流程定义版本号 , BaseModel>
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public class PALDesignerFileCache extends Cache<String, HashMap<Integer, BaseModel>> {

	public PALDesignerFileCache(CachePluginProfile profile) {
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
	public void put(BaseModel model) {
		if (model == null) {
			CoeLogger.warn("存储的coe定义模型为空,模型缓存失败，");
			return;
		}
		// The existing version map is reused so other versions under the same UUID survive; a
		// model with an already cached version replaces the earlier one.
		HashMap<Integer, BaseModel> defiVersionMap = getCache().get(model.getUUID());
		if (defiVersionMap == null) {
			defiVersionMap = new HashMap<Integer, BaseModel>();
			defiVersionMap.put(model.getVer(), model);
		} else {
			defiVersionMap.put(model.getVer(), model);
		}
		// Written back in both branches, so a newly created map becomes the cache entry for the
		// UUID.
		getCache().put(model.getUUID(), defiVersionMap);
	}

	/**
	 * 从缓存删除并返回模型数据
	 *
	 * @param UUID
	 *            设计器流程定义的唯一标识
	 * @return BaseModel
	 */
	public BaseModel pop(String UUID,int ver) {
		if (UUID == null || "".equals(UUID.trim())) {
			CoeLogger.err("定义模型的唯一标识不能为空.:[" + UUID + "]");
		}
		if (getCache().get(UUID) == null) {
			return null;
		}
		// Only that version leaves the map; the UUID entry stays even when its map becomes empty,
		// and an absent version returns null.
		return (BaseModel) ((HashMap) getCache().get(UUID)).remove(ver);
	}

	/**
	 * 从缓存返回模型数据
	 *
	 * @param UUID
	 *            设计器流程定义的唯一标识
	 * @return BaseModel
	 */
	public BaseModel get(String UUID, int ver) {
		if (UUID == null || "".equals(UUID.trim())) {
			CoeLogger.err("定义模型的唯一标识不能为空.:[" + UUID + "]");
		}
		if (getCache().get(UUID) == null) {
			return null;
		}
		return (BaseModel) ((HashMap) getCache().get(UUID)).get(ver);
	}

	/**
	 * 获取Cache单例
	 * 
	 */
	public static PALDesignerFileCache getCache() {
		return (PALDesignerFileCache) CacheManager.getCache(PALDesignerFileCache.class);
	}

}
