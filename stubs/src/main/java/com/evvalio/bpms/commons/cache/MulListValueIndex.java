// Stand-in for the platform: an index of a cache that lists a value under several keys.
package com.evvalio.bpms.commons.cache;

import java.util.Collection;

public abstract class MulListValueIndex<K, V> extends ListValueIndex<K, V> {
    public abstract Collection<K> keys(V value);

    @Override
    public K key(V value) {
        return null;
    }
}
