// Stand-in for com.atlassian.sal.api.ApplicationProperties (the host's application properties (SAL)), written
// from the project's calls.
package com.atlassian.sal.api;

public interface ApplicationProperties {
  String getBaseUrl();
}
