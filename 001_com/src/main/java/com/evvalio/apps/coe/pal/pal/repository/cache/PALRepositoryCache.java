/*
 * Keeps every PALRepositoryModel returned by PALRepository.getAllInstance in a cache keyed by
 * model id, with five list indexes for lookup by wsId, by wsId and parent id, by wsId and
 * versionId, by plRid, and by versionId alone. The static lookups fetch the shared instance from
 * CacheManager, build the same composite key the matching index class builds, and turn the index
 * iterator into a list where a list is returned. getAllSubModelsByPid and
 * getAllChildrenModelsByPid combine the parent and version indexes to gather direct children and
 * whole subtrees, skipping repeated ids and ordering by orderIndex.
 */
package com.evvalio.apps.coe.pal.pal.repository.cache;

import com.evvalio.apps.coe.pal.pal.repository.dao.PALRepository;
import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryModel;
import com.evvalio.apps.resource.plugin.profile.CachePluginProfile;
import com.evvalio.bpms.commons.cache.Cache;
import com.evvalio.bpms.commons.cache.CacheManager;
import com.evvalio.bpms.util.ConsolePrinter;
import com.evvalio.sdk.local.SDK;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class PALRepositoryCache extends Cache<String, PALRepositoryModel> {

    public PALRepositoryCache(CachePluginProfile configuration) {
        super(configuration);
        registeIndex(PALRepositoryCacheIndex1.class, new PALRepositoryCacheIndex1()); //分支索引(以wsId为key)
        registeIndex(PALRepositoryCacheIndex2.class, new PALRepositoryCacheIndex2()); //树型索引(以wsId_parentId为key)
        registeIndex(PALRepositoryCacheIndex3.class, new PALRepositoryCacheIndex3()); //流程索引(以wsId_versionId为key)
        registeIndex(PALRepositoryCacheIndex4.class, new PALRepositoryCacheIndex4()); //以来源流程plRid建立索引
        registeIndex(PALRepositoryCacheIndex5.class, new PALRepositoryCacheIndex5()); //以versionId建立索引
    }

    @Override
    public void load() {
        load(this);
    }

    @Override
    protected void load(Cache<String, PALRepositoryModel> t) {
        List<PALRepositoryModel> _list = new PALRepository().getAllInstance();
        if (_list != null) {
            for (PALRepositoryModel pal : _list) {
                t.put(pal.getId(), pal, false);
            }
        }
        ConsolePrinter.info("[" + SDK.getAppAPI().getAppContext("com.evvalio.apps.coe.pal").getNameI18N() + "]Cache加载CoE流程资产库流程对象 [" + (_list == null ? 0 : _list.size()) + "个]");
    }

    public static PALRepositoryCache getCache() {
        return (PALRepositoryCache) CacheManager.getCache(PALRepositoryCache.class);
    }

    public static Iterator<PALRepositoryModel> getByWsId(final String wsId) {
        return getCache().getByIndex(PALRepositoryCacheIndex1.class, wsId);
    }

    public static Iterator<PALRepositoryModel> getByPid(final String wsId, final String pid) {
        // The key must match PALRepositoryCacheIndex2.key character for character: wsId "w1" and
        // pid "p1" give "w1_p1".
        return getCache().getByIndex(PALRepositoryCacheIndex2.class, wsId + "_" + pid);
    }

    public static List<PALRepositoryModel> getByVersionId(final String wsId, final String versionId) {
        // Limited to one wsId, unlike the one-argument overload, whose versionId-only index can
        // return models from more than one wsId.
        return iteratorToList(getCache().getByIndex(PALRepositoryCacheIndex3.class, wsId + "_" + versionId));
    }

    public static List<PALRepositoryModel> getByVersionId(final String versionId) {
        return iteratorToList(getCache().getByIndex(PALRepositoryCacheIndex5.class, versionId));
    }

    /**
     * A pid shorter than 36 characters is looked up directly in the parent index. A longer pid is
     * read as a model id, and an unknown id gives an empty list. Otherwise every model in the same
     * wsId with that model's versionId is found, and the children of each are merged.
     */
    public static List<PALRepositoryModel> getAllSubModelsByPid(final String wsId, final String pid) {
        if (pid.length() < 36) {
            List<PALRepositoryModel> list2 = iteratorToList(getByPid(wsId, pid));
            sort(list2);
            return list2;
        }
        PALRepositoryModel model = getCache().get(pid);
        List<PALRepositoryModel> list2 = new ArrayList<PALRepositoryModel>();
        if (model == null) {
            return list2;
        }
        List<PALRepositoryModel> list = iteratorToList(getCache().getByIndex(PALRepositoryCacheIndex3.class, wsId + "_" + model.getVersionId()));
        List<PALRepositoryModel> result = new ArrayList<PALRepositoryModel>();
        if (list != null) {
            for (PALRepositoryModel vModel : list) {
                result.addAll(iteratorToList(getCache().getByIndex(PALRepositoryCacheIndex2.class, wsId + "_" + vModel.getId())));
            }
        }
        // Keeps the first occurrence of each id, so gathered ids A, B, A come out as A, B.
        Set<String> ids = new HashSet<String>();
        for (PALRepositoryModel m : result) {
            if (ids.contains(m.getId())) continue;
            list2.add(m);
            ids.add(m.getId());
        }
        sort(list2);
        return list2;
    }

    /**
     * Sorts in place, ascending by orderIndex; Collections.sort is stable, so equal orderIndex
     * values keep the order they were gathered in.
     */
    private static void sort(List<PALRepositoryModel> list2) {
        Collections.sort(list2, new Comparator<PALRepositoryModel>() {
            @Override
            public int compare(PALRepositoryModel o1, PALRepositoryModel o2) {
                return o1.getOrderIndex() - o2.getOrderIndex();
            }
        });
    }

    /**
     * Appends every model below pid to result, depth first, and uses ids as the shared record of
     * what was added; callers pass an empty set, or one that already holds ids to leave out.
     */
    public static void getAllChildrenModelsByPid(final String wsId, final String pid, final List<PALRepositoryModel> result, Set<String> ids) {
        List<PALRepositoryModel> list = getAllSubModelsByPid(wsId, pid);
        if (list != null && list.size() > 0) {
            for (int i = 0; i < list.size(); i++) {
                // A model that is already recorded, for example one added by an earlier item's
                // version sweep, is neither added again nor descended into.
                if (ids.contains(list.get(i).getId())) continue;
                result.add(list.get(i));
                ids.add(list.get(i).getId());
                // After item i, this also adds every later item with the same versionId; the outer
                // loop then skips those items, so their children come only from the recursion on
                // item i.
                for (int j = i; j < list.size(); j++) {
                    if (list.get(i).getVersionId().equals(list.get(j).getVersionId()) && !ids.contains(list.get(j).getId())) {
                        result.add(list.get(j));
                        ids.add(list.get(j).getId());
                    }
                }
                // Recurses with the model id as pid, which takes the long-id branch of
                // getAllSubModelsByPid when ids are full ids.
                getAllChildrenModelsByPid(wsId, list.get(i).getId(), result, ids);
            }
        }
    }

    public static List<PALRepositoryModel> getByPlRid(final String plRid) {
        return iteratorToList(getCache().getByIndex(PALRepositoryCacheIndex4.class, plRid));
    }
}
