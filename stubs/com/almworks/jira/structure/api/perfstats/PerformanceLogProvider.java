// Stand-in for com.almworks.jira.structure.api.perfstats.PerformanceLogProvider (the structure API), written from its
// callers: gives a tree of performance notes.
package com.almworks.jira.structure.api.perfstats;

public interface PerformanceLogProvider {
  NodeInfo getLogs();
}
