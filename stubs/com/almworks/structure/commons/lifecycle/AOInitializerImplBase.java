// Stand-in for com.almworks.structure.commons.lifecycle.AOInitializerImplBase (the maker's shared library:
// base of a plugin's Active Objects initializer), written from the project's calls.
package com.almworks.structure.commons.lifecycle;

public abstract class AOInitializerImplBase implements AOInitializer {
  private final String myPluginKey;

  protected AOInitializerImplBase(String pluginKey) {
    myPluginKey = pluginKey;
  }

  protected abstract void checkInitialized();
}
