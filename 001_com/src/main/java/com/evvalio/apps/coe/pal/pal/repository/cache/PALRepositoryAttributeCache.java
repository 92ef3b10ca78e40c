/*
 * A platform cache of repository attribute configuration models keyed by model id, filled from
 * every row of the attribute DAO. The constructor registers five indexes, and the static lookups
 * query them with string keys joined by "-". Those keys must match what each index class's key
 * method builds from a model. Lookups return lists, except the three-part lookup, which uses a
 * single-value index.
 */
package com.evvalio.apps.coe.pal.pal.repository.cache;

import com.evvalio.apps.coe.pal.pal.repository.dao.PALRepositoryAttributeDao;
import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryAttributeModel;
import com.evvalio.apps.resource.plugin.profile.CachePluginProfile;
import com.evvalio.bpms.commons.cache.Cache;
import com.evvalio.bpms.commons.cache.CacheManager;
import com.evvalio.bpms.util.ConsolePrinter;
import com.evvalio.sdk.local.SDK;

import java.util.List;

/**
 * 流程资产库文件属性配置快速缓存
 */
public class PALRepositoryAttributeCache extends Cache<String, PALRepositoryAttributeModel> {
	
	public PALRepositoryAttributeCache(CachePluginProfile configuration) {
		super(configuration);
		// Every index used by a lookup below is registered here, when the cache is built.
		registeIndex(PALRepositoryAttributeCacheIndex1.class, new PALRepositoryAttributeCacheIndex1());
		registeIndex(PALRepositoryAttributeCacheIndex2.class, new PALRepositoryAttributeCacheIndex2());
		registeIndex(PALRepositoryAttributeCacheIndex3.class, new PALRepositoryAttributeCacheIndex3());
		registeIndex(PALRepositoryAttributeCacheIndex4.class, new PALRepositoryAttributeCacheIndex4());
		registeIndex(PALRepositoryAttributeCacheIndex5.class, new PALRepositoryAttributeCacheIndex5());
	}

	@Override
	public void load() {
		load(this);
	}

	@Override
	protected void load(Cache<String, PALRepositoryAttributeModel> t) {
		List<PALRepositoryAttributeModel> _list = new PALRepositoryAttributeDao().query().list();
		if (_list != null) {
			for (PALRepositoryAttributeModel model : _list)
				t.put(model.getId(), model, false);
		}
		ConsolePrinter.info("[" + SDK.getAppAPI().getAppContext("com.evvalio.apps.coe.pal").getNameI18N() + "]Cache加载CoE流程资产库文件属性配置 [" + (_list == null ? 0 : _list.size()) + "个]");
	}
	
	public static PALRepositoryAttributeCache getCache() {
		return (PALRepositoryAttributeCache) CacheManager.getCache(PALRepositoryAttributeCache.class);
	}
	
	public static List<PALRepositoryAttributeModel> getAttributeByWsId(String wsId) {
		return iteratorToList(getCache().getByIndex(PALRepositoryAttributeCacheIndex1.class, wsId));
	}
	
	public static List<PALRepositoryAttributeModel> getAttributeByMethodId(String wsId , String methodId){
		// For wsId "w1" and methodId "m1" the key is "w1-m1", the same string
		// PALRepositoryAttributeCacheIndex2 builds from a model.
		return iteratorToList(getCache().getByIndex(PALRepositoryAttributeCacheIndex2.class, wsId + "-" + methodId));
	}
	
	public static List<PALRepositoryAttributeModel> getAttributeByAttrId(String wsId , String attrId){
		return iteratorToList(getCache().getByIndex(PALRepositoryAttributeCacheIndex3.class, wsId + "-" + attrId));
	}
	
	public static PALRepositoryAttributeModel getAttributeByMethodIdAndAttrId(String wsId , String methodId, String attrId){
		// Uses the single-value index keyed by workspace, method and attribute, so it returns at
		// most one model rather than a list.
		return  (PALRepositoryAttributeModel) getCache().getByIndexSingle(PALRepositoryAttributeCacheIndex4.class, wsId+ "-" + methodId + "-" + attrId);
	}
	
	/**
	 * 项目空间内相同的配置一样的
	 */
	public static List<PALRepositoryAttributeModel> getAttributeByMethodIdAndAttrId(String methodId, String attrId){
		// Leaves out the workspace, so it gathers matching configurations from all workspaces.
		return iteratorToList(getCache().getByIndex(PALRepositoryAttributeCacheIndex5.class, methodId + "-" + attrId));
	}
}
