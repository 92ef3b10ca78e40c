/*
 * Caches the PALRepositoryRemoveModel rows read through PALRepositoryRemove, keyed by row id, with
 * list indexes by wsId and by removeId. Its lookup and removal helpers are instance methods. The
 * lookups read through the shared instance from CacheManager. The removal methods first collect
 * the matching models into a list and then remove each one from this cache by id.
 */
package com.evvalio.apps.coe.pal.pal.repository.cache;

import com.evvalio.apps.coe.pal.pal.repository.dao.PALRepositoryRemove;
import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryRemoveModel;
import com.evvalio.apps.resource.plugin.profile.CachePluginProfile;
import com.evvalio.bpms.commons.cache.Cache;
import com.evvalio.bpms.commons.cache.CacheManager;
import com.evvalio.bpms.util.ConsolePrinter;
import com.evvalio.sdk.local.SDK;

import java.util.Iterator;
import java.util.List;

public class PALRepositoryRemoveCache extends Cache<String, PALRepositoryRemoveModel> {

    public PALRepositoryRemoveCache(CachePluginProfile configuration) {
        super(configuration);
        registeIndex(PALRepositoryRemoveCacheIndex1.class, new PALRepositoryRemoveCacheIndex1());
        registeIndex(PALRepositoryRemoveCacheIndex2.class, new PALRepositoryRemoveCacheIndex2());
    }

    @Override
    public void load() {
        load(this);
    }

    @Override
    protected void load(Cache<String, PALRepositoryRemoveModel> t) {
        List<PALRepositoryRemoveModel> _list = new PALRepositoryRemove().query().list();
        if (_list != null) {
            for (PALRepositoryRemoveModel model : _list) {
                t.put(model.getId(), model, false);
            }
        }
        ConsolePrinter.info("[" + SDK.getAppAPI().getAppContext("com.evvalio.apps.coe.pal").getNameI18N() + "]Cache加载CoE流程资产库删除的流程对象 [" + (_list == null ? 0 : _list.size()) + "个]");
    }

    public static PALRepositoryRemoveCache getCache() {
        return (PALRepositoryRemoveCache) CacheManager.getCache(PALRepositoryRemoveCache.class);
    }

    public List<PALRepositoryRemoveModel> getModelsByWsId(final String wsId) {
        Iterator<PALRepositoryRemoveModel> models = getCache().getByIndex(PALRepositoryRemoveCacheIndex1.class, wsId);
        return iteratorToList(models);
    }

    public List<PALRepositoryRemoveModel> getModelsByRemoveId(final String removeId) {
        Iterator<PALRepositoryRemoveModel> models = getCache().getByIndex(PALRepositoryRemoveCacheIndex2.class, removeId);
        return iteratorToList(models);
    }

    public void removeModelsByRemoveId(final String removeId) {
        // The matches are copied into a list first, so the loop walks that list and not the index
        // iterator while entries are being removed.
        List<PALRepositoryRemoveModel> models = getModelsByRemoveId(removeId);
        for (PALRepositoryRemoveModel model : models) {
            remove(model.getId());
        }
    }

    /**
     * Drops all cached removal records of one wsId with the same steps: collect them first, then
     * remove each one.
     */
    public void removeModelsByWsId(final String wsId) {
        List<PALRepositoryRemoveModel> models = getModelsByWsId(wsId);
        for (PALRepositoryRemoveModel model : models) {
            remove(model.getId());
        }
    }

}
