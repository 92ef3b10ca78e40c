/*
 * Holds lists of repository models under string keys in one static map. Every method is static, so
 * the singleton instance and direct static calls share the same state.
 */
package com.evvalio.apps.coe.pal.modelconvert.cache;

import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class RepositoryModelCache {

    private RepositoryModelCache() {
    }

    private static RepositoryModelCache repositoryModelCache = new RepositoryModelCache();

    private static Map<String, List<PALRepositoryModel>> map = new HashMap<>();

    public static RepositoryModelCache getInstance() {
        return repositoryModelCache;
    }

    /**
     * Replaces any list already under the key with a new one-element list that holds the given
     * model.
     */
    public static void load(String key, PALRepositoryModel repositoryModel) {
        List<PALRepositoryModel> repositoryModelList = new ArrayList<>();
        repositoryModelList.add(repositoryModel);
        map.put(key, repositoryModelList);
    }

    /**
     * Stores the given list reference itself under the key, replacing any earlier entry.
     */
    public static void load(String key, List<PALRepositoryModel> repositoryModelList) {
        map.put(key, repositoryModelList);
    }

    public static List<PALRepositoryModel> getRepositoryModelList(String key) {
        return map.get(key);
    }

    public static void updateRepositoryList(String key, String repositoryId) {
        // An absent key gives null here, and the stream call then throws NullPointerException.
        // Otherwise, a new list that leaves out every model whose id equals repositoryId replaces
        // the old one, so ids [A, B, A] filtered by A become [B].
        List<PALRepositoryModel> repositoryModelList = map.get(key);
        repositoryModelList = repositoryModelList.stream().filter(item -> !item.getId().equals(repositoryId)).collect(Collectors.toList());
        map.put(key,repositoryModelList);
    }

    public static void clear() {
        map.clear();
    }
}
