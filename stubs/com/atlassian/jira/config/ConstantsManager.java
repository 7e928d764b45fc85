// Stand-in for com.atlassian.jira.config.ConstantsManager (Jira's issue constants (issue types,
// resolutions)), written from the project's calls.
package com.atlassian.jira.config;

import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.resolution.Resolution;
import java.util.Collection;

public interface ConstantsManager {
  Collection<IssueType> getAllIssueTypeObjects();

  Collection<String> getAllIssueTypeIds();

  Collection<Resolution> getResolutions();
}
