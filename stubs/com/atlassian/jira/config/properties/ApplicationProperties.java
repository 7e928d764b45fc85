// Stand-in for com.atlassian.jira.config.properties.ApplicationProperties (Jira's application properties),
// written from the project's calls.
package com.atlassian.jira.config.properties;

public interface ApplicationProperties {
  String getString(String key);

  void setString(String key, String value);
}
