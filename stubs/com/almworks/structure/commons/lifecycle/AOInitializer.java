// Stand-in for com.almworks.structure.commons.lifecycle.AOInitializer (the maker's shared library: brings a
// plugin's Active Objects storage up), written from the project's calls.
package com.almworks.structure.commons.lifecycle;

public interface AOInitializer {
  /**
   * Brings the storage up on the first call; throws when it cannot be used.
   */
  void ensureInitialized();
}
