// Stand-in for com.almworks.jira.structure.api.attribute.CoreAttributeSpecs (the structure API), written from its
// callers: attributes whose values are Jira objects.
package com.almworks.jira.structure.api.attribute;

import com.atlassian.jira.issue.status.Status;

import java.util.Collections;

public final class CoreAttributeSpecs {
  /** The issue's status, as Jira's status object. */
  public static final AttributeSpec<Status> STATUS = new AttributeSpec<>("status", new ValueFormat<>("status"), Collections.emptyMap());
}
