// Stand-in for com.almworks.jira.structure.api.util.CallableE (the structure API), written from its callers:
// a piece of work that gives a result and may throw.
package com.almworks.jira.structure.api.util;

@FunctionalInterface
public interface CallableE {
  Object call() throws Exception;
}
