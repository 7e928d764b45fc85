// Stand-in for com.almworks.structure.commons.platform.SyncToolsFactory (the maker's shared library: makes
// caches), written from the project's calls. The caches are Guava loading caches.
package com.almworks.structure.commons.platform;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.util.concurrent.ExecutionError;
import com.google.common.util.concurrent.UncheckedExecutionException;
import java.util.concurrent.TimeUnit;

public class SyncToolsFactory {
  public <K, V> Cache<K, V> getCache(String name, CommonCacheSettings settings, Cache.Loader<K, V> loader) {
    LoadingCache<K, V> cache = CacheBuilder.newBuilder()
      .expireAfterWrite(settings.getExpireAfterWriteSeconds(), TimeUnit.SECONDS)
      .build(new CacheLoader<K, V>() {
        @Override
        public V load(K key) {
          return loader.load(key);
        }
      });
    return new Cache<K, V>() {
      @Override
      public V get(K key) {
        try {
          return cache.getUnchecked(key);
        } catch (UncheckedExecutionException | ExecutionError e) {
          // the loader's own exception (checked ones too), not Guava's wrapper
          throw SyncToolsFactory.<RuntimeException>rethrow(e.getCause());
        }
      }

      @Override
      public void invalidate(K key) {
        cache.invalidate(key);
      }

      @Override
      public void invalidateAll() {
        cache.invalidateAll();
      }
    };
  }

  @SuppressWarnings("unchecked")
  private static <T extends Throwable> T rethrow(Throwable t) throws T {
    throw (T) t;
  }
}
