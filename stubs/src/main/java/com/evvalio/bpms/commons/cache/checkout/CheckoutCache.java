// Stand-in for the platform: the check-outs of designer objects, by key, in memory.
package com.evvalio.bpms.commons.cache.checkout;

import com.evvalio.bpms.commons.cache.checkout.model.CheckoutModel;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CheckoutCache {
    private static final CheckoutCache CACHE = new CheckoutCache();
    private final Map<String, CheckoutModel> values = new ConcurrentHashMap<>();

    public static CheckoutCache getCache() {
        return CACHE;
    }

    public void put(String key, CheckoutModel model) {
        values.put(key, model);
    }

    public static CheckoutModel getValue(String key) {
        return CACHE.values.get(key);
    }

    public static void removeValue(String key) {
        CACHE.values.remove(key);
    }
}
