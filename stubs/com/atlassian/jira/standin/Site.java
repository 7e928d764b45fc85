// Stand-in host: the site file that the stand-in Jira, structure API and agile data are built from
// (format in DESIGN.md, "The site file"), read with Jackson.
package com.atlassian.jira.standin;

import org.codehaus.jackson.map.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Site {
  public String serverId;
  public List<User> users = new ArrayList<>();
  public List<Named> issueTypes = new ArrayList<>();
  public List<Named> resolutions = new ArrayList<>();
  public List<StatusDef> statuses = new ArrayList<>();
  public List<CustomFieldDef> customFields = new ArrayList<>();
  public Agile agile = new Agile();
  public List<IssueDef> issues = new ArrayList<>();
  public List<StructureDef> structures = new ArrayList<>();
  public List<Board> boards = new ArrayList<>();

  public static Site read(File file) throws IOException {
    return new ObjectMapper().readValue(file, Site.class);
  }

  public static class User {
    public String key;
    public String displayName;
    public boolean admin;
    public boolean structureAccess;
    public boolean createStructures;
    /** the groups the user is in (for group:NAME permission subjects) */
    public List<String> groups = new ArrayList<>();
  }

  public static class Named {
    public String id;
    public String name;
  }

  public static class StatusDef extends Named {
    /** new, indeterminate or done */
    public String category;
  }

  public static class CustomFieldDef {
    public long id;
    public String name;
  }

  public static class Agile {
    public String epicIssueTypeId;
    public Long epicLinkFieldId;
    public Long epicLinkTypeId;
  }

  public static class IssueDef {
    public long id;
    public String key;
    public String project;
    public String type;
    public String status;
    public String resolution;
    public List<String> labels = new ArrayList<>();
    /** the key of the epic this issue is linked to */
    public String epic;
    public String created;
    public String updated;
    public String resolved;
    /** custom field id to value (dates as ISO instants) */
    public Map<String, String> fields = new LinkedHashMap<>();
  }

  public static class StructureDef {
    public long id;
    public String name;
    public String owner;
    public List<PermissionDef> permissions = new ArrayList<>();
    public List<ForestNode> forest = new ArrayList<>();
  }

  /** Either a subject ("anyone", "user:KEY", "group:NAME") with a level, or applyStructure. */
  public static class PermissionDef {
    public String subject;
    public String level;
    public Long applyStructure;
  }

  public static class ForestNode {
    public String issue;
    public List<ForestNode> children = new ArrayList<>();
  }

  public static class Board {
    public long id;
    public String name;
    public String jql;
  }
}
