// Stand-in for the platform: an index of a cache that holds one value a key.
package com.evvalio.bpms.commons.cache;

public abstract class SingleValueIndex<K, V> extends ListValueIndex<K, V> {
}
