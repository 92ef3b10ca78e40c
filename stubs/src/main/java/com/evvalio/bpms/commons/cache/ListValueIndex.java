// Stand-in for the platform: an index of a cache that groups its values by a key.
package com.evvalio.bpms.commons.cache;

public abstract class ListValueIndex<K, V> {
    public abstract K key(V value);
}
