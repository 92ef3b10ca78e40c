// Stand-in for the platform: hands out the caches that the host created from the apps' profiles.
package com.evvalio.bpms.commons.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CacheManager {
    private static final Map<Class<?>, Cache<?, ?>> CACHES = new ConcurrentHashMap<>();

    @SuppressWarnings("unchecked")
    public static <T extends Cache<?, ?>> T getCache(Class<T> cacheClass) {
        return (T) CACHES.get(cacheClass);
    }

    public static void register(Cache<?, ?> cache) {
        CACHES.put(cache.getClass(), cache);
    }
}
