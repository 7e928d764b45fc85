// Stand-in host for the structure API: attribute values of the issues that rows show, read from the stand-in
// Jira: "key" and "issuetype" (the type's id) as text, "status" as Jira's status, "created", "updated" and
// "resolved", and "customfield" (the field named by the "fieldId" parameter): points in time as epoch
// milliseconds, the epic link field as the epic's key in text.
package com.almworks.jira.structure.api.standin;

import com.almworks.integers.LongIterator;
import com.almworks.integers.LongList;
import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.attribute.RowValues;
import com.almworks.jira.structure.api.attribute.StructureAttributeService;
import com.almworks.jira.structure.api.attribute.ValueFormat;
import com.almworks.jira.structure.api.forest.raw.Forest;
import com.almworks.jira.structure.api.row.StructureRow;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.standin.StandInJira;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

final class StandInAttributeService implements StructureAttributeService {
  private final StandInJira myJira;
  private final StandInRowManager myRowManager;

  StandInAttributeService(StandInJira jira, StandInRowManager rowManager) {
    myJira = jira;
    myRowManager = rowManager;
  }

  /**
   * The forest argument is never read here, so each value comes from the row's own issue alone,
   * unlike the Structure app, whose aggregate attributes total values over a row's subtree in the
   * forest.
   */
  @Override
  public RowValues getAttributeValues(Forest forest, LongList rows, Collection<? extends AttributeSpec<?>> attributes) {
    Map<Long, Map<AttributeSpec<?>, Object>> values = new HashMap<>();
    for (LongIterator it = rows.iterator(); it.hasNext(); ) {
      long rowId = it.nextValue();
      StructureRow row = myRowManager.getRow(rowId);
      Issue issue = row.getItem(Issue.class);
      Map<AttributeSpec<?>, Object> rowValues = new HashMap<>();
      if (issue != null) {
        for (AttributeSpec<?> attribute : attributes) rowValues.put(attribute, value(issue, attribute));
      }
      values.put(rowId, rowValues);
    }
    return new RowValues() {
      @Override
      @SuppressWarnings("unchecked")
      public <T> T get(long row, AttributeSpec<T> attribute) {
        Map<AttributeSpec<?>, Object> rowValues = values.get(row);
        return rowValues == null ? null : (T) rowValues.get(attribute);
      }
    };
  }

  private Object value(Issue issue, AttributeSpec<?> attribute) {
    switch (attribute.getId()) {
      case "key":
        return format(issue.getKey(), attribute.getFormat());
      case "issuetype":
        return format(issue.getIssueTypeId(), attribute.getFormat());
      case "status":
        return issue.getStatus();
      case "created":
        return format(issue.getCreated(), attribute.getFormat());
      case "updated":
        return format(issue.getUpdated(), attribute.getFormat());
      case "resolved":
        return format(issue.getResolutionDate(), attribute.getFormat());
      case "customfield":
        Object fieldId = attribute.getParams().get("fieldId");
        CustomField field = fieldId == null ? null : myJira.getCustomField(Long.parseLong(fieldId.toString()));
        return field == null ? null : format(issue.getCustomFieldValue(field), attribute.getFormat());
      default:
        return null;
    }
  }

  /** The value in the attribute's format: a point in time as epoch milliseconds, an issue as its key in text. */
  private static Object format(Object value, ValueFormat<?> format) {
    if (value == null) return null;
    if (format == ValueFormat.TIME) return value instanceof Date ? ((Date) value).getTime() : null;
    if (format == ValueFormat.TEXT) {
      if (value instanceof Issue) return ((Issue) value).getKey();
      if (value instanceof Date) return ((Date) value).toInstant().toString();
      return value.toString();
    }
    return value;
  }
}
