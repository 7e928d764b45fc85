// Stand-in for com.atlassian.jira.config.ConstantsManager (Jira's issue constants (issue types,
// statuses, resolutions)), written from the project's calls and the stand-ins'.
package com.atlassian.jira.config;

import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.resolution.Resolution;
import java.util.Collection;

public interface ConstantsManager {
  Collection<IssueType> getAllIssueTypeObjects();

  Collection<String> getAllIssueTypeIds();

  Collection<Resolution> getResolutions();

  /** The issue type, or null when none has the id. */
  IssueType getIssueType(String id);
}
