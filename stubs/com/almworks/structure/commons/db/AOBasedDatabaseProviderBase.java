// Stand-in for com.almworks.structure.commons.db.AOBasedDatabaseProviderBase (the maker's shared library:
// base of a plugin's database provider over Active Objects), written from the project's calls. The AOHelper it
// gives is made once, after the AO initializer has brought storage up.
package com.almworks.structure.commons.db;

import com.almworks.structure.commons.lifecycle.AOInitializer;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.plugin.PluginAccessor;

public abstract class AOBasedDatabaseProviderBase {
  private final AOInitializer myAOInitializer;
  private final ActiveObjects myActiveObjects;
  private final AOLock myAOLock;
  private volatile AOHelper myAOHelper;

  protected AOBasedDatabaseProviderBase(AOInitializer aoInitializer, ActiveObjects ao, AOLock aoLock,
    PluginAccessor pluginAccessor)
  {
    myAOInitializer = aoInitializer;
    myActiveObjects = ao;
    myAOLock = aoLock;
  }

  protected abstract String getPluginKey();

  /**
   * The helper over the plugin's Active Objects; the first call brings storage up.
   */
  public AOHelper getAOHelper() {
    AOHelper helper = myAOHelper;
    if (helper == null) {
      synchronized (this) {
        if (myAOHelper == null) {
          myAOInitializer.ensureInitialized();
          myAOHelper = new AOHelper(myActiveObjects, myAOLock);
        }
        helper = myAOHelper;
      }
    }
    return helper;
  }
}
