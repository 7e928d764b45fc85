// Stand-in for com.almworks.structure.commons.rest.AbstractResource (the maker's shared library: base of the
// REST resources), written from the project's calls.
package com.almworks.structure.commons.rest;

import com.almworks.jira.structure.api.StructurePluginHelper;
import javax.ws.rs.core.CacheControl;

public abstract class AbstractResource {
  /**
   * Cache control of responses that must not be cached.
   */
  public static final CacheControl NO_CACHE = new CacheControl();

  static {
    NO_CACHE.setNoCache(true);
  }

  protected final StructurePluginHelper myHelper;

  protected AbstractResource(StructurePluginHelper helper) {
    myHelper = helper;
  }
}
