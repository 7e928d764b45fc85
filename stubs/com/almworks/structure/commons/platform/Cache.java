// Stand-in for com.almworks.structure.commons.platform.Cache (the maker's shared library: a loading cache),
// written from the project's calls.
package com.almworks.structure.commons.platform;

public interface Cache<K, V> {
  /**
   * The cached value, loaded through the cache's loader on a miss; what the loader throws is thrown here.
   */
  V get(K key);

  void invalidate(K key);

  void invalidateAll();

  interface Loader<K, V> {
    V load(K key);
  }
}
