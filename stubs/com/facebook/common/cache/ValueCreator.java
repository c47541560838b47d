// Stand-in for the maker's common cache library: computes a cache value.
package com.facebook.common.cache;

/** Creates the value a {@link ComputingCache} keeps for a key. */
public interface ValueCreator<K, V> {

  V createScope(K key);
}
