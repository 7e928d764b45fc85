// Stand-in for com.almworks.structure.commons.platform.CommonCacheSettings (the maker's shared library:
// cache expiry settings), written from the project's calls. The expiry, in seconds, is read from the named
// system property; without it the given default applies.
package com.almworks.structure.commons.platform;

import java.util.concurrent.TimeUnit;

public final class CommonCacheSettings {
  /**
   * Default expiry of the slowly expiring caches, in seconds.
   */
  private static final long SLOW_EXPIRY_SECONDS = TimeUnit.HOURS.toSeconds(1);

  private final long myExpireAfterWriteSeconds;

  private CommonCacheSettings(long expireAfterWriteSeconds) {
    myExpireAfterWriteSeconds = expireAfterWriteSeconds;
  }

  public static CommonCacheSettings slowlyExpiring(String property) {
    return expireAfterWriteInSeconds(property, SLOW_EXPIRY_SECONDS);
  }

  public static CommonCacheSettings expireAfterWriteInSeconds(String property, long defaultSeconds) {
    return new CommonCacheSettings(Long.getLong(property, defaultSeconds));
  }

  long getExpireAfterWriteSeconds() {
    return myExpireAfterWriteSeconds;
  }
}
