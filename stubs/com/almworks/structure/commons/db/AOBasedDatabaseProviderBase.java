// Stand-in for com.almworks.structure.commons.db.AOBasedDatabaseProviderBase (the maker's shared library:
// base of a plugin's database provider over Active Objects), written from the project's calls.
package com.almworks.structure.commons.db;

import com.almworks.structure.commons.lifecycle.AOInitializer;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.plugin.PluginAccessor;

public abstract class AOBasedDatabaseProviderBase {
  private final AOInitializer myAOInitializer;
  private final ActiveObjects myActiveObjects;
  private final AOLock myAOLock;
  private final PluginAccessor myPluginAccessor;

  protected AOBasedDatabaseProviderBase(AOInitializer aoInitializer, ActiveObjects ao, AOLock aoLock,
    PluginAccessor pluginAccessor)
  {
    myAOInitializer = aoInitializer;
    myActiveObjects = ao;
    myAOLock = aoLock;
    myPluginAccessor = pluginAccessor;
  }

  protected abstract String getPluginKey();
}
