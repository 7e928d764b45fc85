// Stand-in for com.almworks.structure.commons.lifecycle.AOInitializerImplBase (the maker's shared library:
// base of a plugin's Active Objects initializer), written from the project's calls. The first
// ensureInitialized() runs the plugin's checkInitialized(); once that passes, storage counts as up.
package com.almworks.structure.commons.lifecycle;

import com.almworks.structure.commons.db.StorageSubsystemException;

public abstract class AOInitializerImplBase implements AOInitializer {
  private final String myPluginKey;
  private volatile boolean myInitialized;

  protected AOInitializerImplBase(String pluginKey) {
    myPluginKey = pluginKey;
  }

  /**
   * Checks that the plugin's storage is usable; throws when it is not.
   */
  protected abstract void checkInitialized();

  @Override
  public void ensureInitialized() {
    if (myInitialized) return;
    synchronized (this) {
      if (myInitialized) return;
      try {
        checkInitialized();
      } catch (RuntimeException e) {
        throw new StorageSubsystemException("Active Objects of " + myPluginKey + " could not be initialized", e);
      }
      myInitialized = true;
    }
  }
}
