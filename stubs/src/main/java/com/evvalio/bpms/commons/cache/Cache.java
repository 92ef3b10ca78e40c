// Stand-in for the platform: an app's in-memory cache. The host creates it from its
// CachePluginProfile, calls load() and hands it out through CacheManager.
package com.evvalio.bpms.commons.cache;

import com.evvalio.apps.resource.plugin.profile.CachePluginProfile;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public abstract class Cache<K, V> {
    private final CachePluginProfile profile;
    private final Map<K, V> values = new LinkedHashMap<>();
    private final Map<Class<?>, ListValueIndex<?, V>> indexes = new LinkedHashMap<>();

    public Cache(CachePluginProfile profile) {
        this.profile = profile;
    }

    protected abstract void load();

    /** loads the values into the given cache; a cache that loads itself overrides load() instead */
    protected void load(Cache<K, V> cache) {
    }

    public CachePluginProfile getProfile() {
        return profile;
    }

    protected <I extends ListValueIndex<?, V>> void registeIndex(Class<I> indexClass, I index) {
        indexes.put(indexClass, index);
    }

    public synchronized void put(K key, V value) {
        values.put(key, value);
        int max = profile == null ? 0 : profile.getMaxElements();
        if (max > 0 && values.size() > max) {
            values.remove(values.keySet().iterator().next());
        }
    }

    /** the flag (replicate to the cluster) has no effect on one node */
    public void put(K key, V value, boolean replicate) {
        put(key, value);
    }

    public synchronized V get(K key) {
        return values.get(key);
    }

    public synchronized V remove(K key) {
        return values.remove(key);
    }

    public synchronized boolean containsKey(K key) {
        return values.containsKey(key);
    }

    public synchronized int size() {
        return values.size();
    }

    public synchronized Iterator<V> iterator() {
        return new ArrayList<>(values.values()).iterator();
    }

    public synchronized Iterator<V> iteratorSorted(Comparator<V> comparator) {
        List<V> l = new ArrayList<>(values.values());
        l.sort(comparator);
        return l.iterator();
    }

    public Iterator<V> getByIndex(Class<? extends ListValueIndex> indexClass, Object key) {
        return getByIndex(indexClass, key, null);
    }

    public synchronized Iterator<V> getByIndex(Class<? extends ListValueIndex> indexClass, Object key, Comparator<V> comparator) {
        ListValueIndex<?, V> index = indexes.get(indexClass);
        List<V> l = new ArrayList<>();
        if (index != null) {
            for (V v : values.values()) {
                if (index instanceof MulListValueIndex ? ((MulListValueIndex<?, V>) index).keys(v).contains(key) : Objects.equals(index.key(v), key)) {
                    l.add(v);
                }
            }
        }
        if (comparator != null) {
            l.sort(comparator);
        }
        return l.iterator();
    }

    /** the first value of a single-value index under the key, or null */
    public V getByIndexSingle(Class<? extends ListValueIndex> indexClass, Object key) {
        Iterator<V> it = getByIndex(indexClass, key);
        return it.hasNext() ? it.next() : null;
    }

    public synchronized void destroy(boolean replicate) {
        values.clear();
    }

    public synchronized void reload() {
        values.clear();
        load();
    }

    /** the timeout (seconds) has no effect: entries stay until removed or reloaded */
    public void put(K key, V value, long timeout, boolean replicate) {
        put(key, value);
    }

    /** the flag (replicate to the cluster) has no effect on one node */
    public void reload(boolean replicate) {
        reload();
    }

    /** the flag (replicate to the cluster) has no effect on one node */
    public V remove(K key, boolean replicate) {
        return remove(key);
    }

    /** the values, in the order they were put */
    public synchronized java.util.stream.Stream<V> stream() {
        return new ArrayList<>(values.values()).stream();
    }

    public static <T> List<T> iteratorToList(Iterator<T> it) {
        List<T> list = new ArrayList<>();
        while (it != null && it.hasNext()) {
            list.add(it.next());
        }
        return list;
    }

    /** removes every value that the index files under the key */
    public synchronized void removeIndexByKey(Class<? extends ListValueIndex> indexClass, Object key) {
        ListValueIndex<?, V> index = indexes.get(indexClass);
        if (index != null) {
            values.values().removeIf(v -> Objects.equals(index.key(v), key));
        }
    }

    /** sends a change to the cache's copies on the other cluster nodes: one node has no other copy */
    public void replicate(String command, Object data) {
    }

    public synchronized void destroy() {
        values.clear();
    }
}
