// Stand-in for com.almworks.jira.structure.api.attribute.SharedAttributeSpecs (the structure API), written from its
// callers: attributes of issues read as text.
package com.almworks.jira.structure.api.attribute;

import java.util.Collections;

public final class SharedAttributeSpecs {
  /** The issue's key. */
  public static final AttributeSpec<String> KEY = new AttributeSpec<>("key", ValueFormat.TEXT, Collections.emptyMap());
  /** The id of the issue's type. */
  public static final AttributeSpec<String> ISSUETYPE_ID = new AttributeSpec<>("issuetype", ValueFormat.TEXT, Collections.emptyMap());
}
