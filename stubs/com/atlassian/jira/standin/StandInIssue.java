// Stand-in host: an issue of the site (project, type, status and category, resolution, labels, dates, custom
// field values and the epic it is linked to).
package com.atlassian.jira.standin;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.CustomField;

import java.sql.Timestamp;
import java.time.Instant;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public final class StandInIssue implements Issue {
  private final long myId;
  private final String myKey;
  private final String myProject;
  private final StandInConstant myType;
  private final StandInStatus myStatus;
  private final StandInConstant myResolution;
  private final Set<String> myLabels;
  private final Instant myCreated;
  private final Instant myUpdated;
  private final Instant myResolved;
  private final Map<Long, String> myFields;
  private final Long myEpicLinkFieldId;
  private StandInIssue myEpic;

  StandInIssue(long id, String key, String project, StandInConstant type, StandInStatus status, StandInConstant resolution,
    Set<String> labels, Instant created, Instant updated, Instant resolved, Map<Long, String> fields, Long epicLinkFieldId)
  {
    myId = id;
    myKey = key;
    myProject = project;
    myType = type;
    myStatus = status;
    myResolution = resolution;
    myLabels = Collections.unmodifiableSet(new LinkedHashSet<>(labels));
    myCreated = created;
    myUpdated = updated;
    myResolved = resolved;
    myFields = Collections.unmodifiableMap(new LinkedHashMap<>(fields));
    myEpicLinkFieldId = epicLinkFieldId;
  }

  void setEpic(StandInIssue epic) {
    myEpic = epic;
  }

  @Override
  public Long getId() {
    return myId;
  }

  @Override
  public String getKey() {
    return myKey;
  }

  /** The project key. */
  public String getProjectKey() {
    return myProject;
  }

  public StandInConstant getIssueType() {
    return myType;
  }

  @Override
  public String getIssueTypeId() {
    return myType.getId();
  }

  @Override
  public StandInStatus getStatus() {
    return myStatus;
  }

  public StandInConstant getResolution() {
    return myResolution;
  }

  @Override
  public String getResolutionId() {
    return myResolution == null ? null : myResolution.getId();
  }

  public Set<String> getLabels() {
    return myLabels;
  }

  @Override
  public Timestamp getCreated() {
    return timestamp(myCreated);
  }

  @Override
  public Timestamp getUpdated() {
    return timestamp(myUpdated);
  }

  @Override
  public Timestamp getResolutionDate() {
    return timestamp(myResolved);
  }

  Instant created() {
    return myCreated;
  }

  Instant updated() {
    return myUpdated;
  }

  Instant resolved() {
    return myResolved;
  }

  @Override
  public Object getCustomFieldValue(CustomField field) {
    if (field == null || field.getIdAsLong() == null) return null;
    if (field.getIdAsLong().equals(myEpicLinkFieldId)) return myEpic;
    String text = myFields.get(field.getIdAsLong());
    if (text == null) return null;
    // Any stored text that parses as a site date comes back as a Timestamp, whatever the field's
    // type, unlike Jira, where the value's type follows the field's type.
    Instant date = StandInJira.parseDate(text);
    return date != null ? timestamp(date) : text;
  }

  private static Timestamp timestamp(Instant instant) {
    return instant == null ? null : Timestamp.from(instant);
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof StandInIssue && ((StandInIssue) o).myId == myId;
  }

  @Override
  public int hashCode() {
    return Long.hashCode(myId);
  }

  @Override
  public String toString() {
    return myKey;
  }
}
