// Stand-in host: the Jira side of the host, built from a site file: users and the current user, user manager,
// avatar URLs, constants, custom fields, issues and issue links (the epic link), application properties (in
// memory), the licence manager (server id only), i18n, and JQL parsing, validation and search.
package com.atlassian.jira.standin;

import com.atlassian.jira.avatar.AvatarService;
import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.link.IssueLink;
import com.atlassian.jira.issue.link.IssueLinkManager;
import com.atlassian.jira.issue.link.IssueLinkType;
import com.atlassian.jira.issue.resolution.Resolution;
import com.atlassian.jira.jql.parser.JqlQueryParser;
import com.atlassian.jira.license.JiraLicenseManager;
import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.query.Query;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

public class StandInJira {
  /** The locale of the host and of every user. */
  public static final Locale LOCALE = Locale.ENGLISH;

  private final Site mySite;
  private final Map<String, StandInUser> myUsers = new LinkedHashMap<>();
  private final Map<String, StandInConstant> myIssueTypes = new LinkedHashMap<>();
  private final Map<String, StandInConstant> myResolutions = new LinkedHashMap<>();
  private final Map<String, StandInStatus> myStatuses = new LinkedHashMap<>();
  private final Map<Long, StandInCustomField> myCustomFields = new LinkedHashMap<>();
  private final TreeMap<Long, StandInIssue> myIssues = new TreeMap<>();
  private final Map<String, StandInIssue> myIssuesByKey = new HashMap<>();
  private final Map<Long, List<IssueLink>> myOutwardLinks = new HashMap<>();
  private final StandInIssueLink.Type myEpicLinkType;
  private final Map<String, String> myProperties = new ConcurrentHashMap<>();
  private volatile String myBaseUrl = "http://127.0.0.1:2990";

  private final StandInI18nHelper.Factory myI18nFactory = new StandInI18nHelper.Factory(LOCALE);
  private final StandInAuthenticationContext myAuthenticationContext = new StandInAuthenticationContext(LOCALE, myI18nFactory);
  private final StandInJqlSearch mySearch = new StandInJqlSearch(this);

  public StandInJira(Site site) {
    mySite = site;
    for (Site.User u : site.users) put(myUsers, u.key, new StandInUser(u), "user");
    for (Site.Named t : site.issueTypes) put(myIssueTypes, t.id, new StandInConstant(t, "issue type"), "issue type");
    for (Site.Named r : site.resolutions) put(myResolutions, r.id, new StandInConstant(r, "resolution"), "resolution");
    for (Site.StatusDef s : site.statuses) put(myStatuses, s.id, new StandInStatus(s, myStatuses.size()), "status");
    for (Site.CustomFieldDef f : site.customFields) put(myCustomFields, f.id, new StandInCustomField(f.id), "custom field");
    Long epicFieldId = site.agile == null ? null : site.agile.epicLinkFieldId;
    Long epicLinkTypeId = site.agile == null ? null : site.agile.epicLinkTypeId;
    if (epicFieldId != null && !myCustomFields.containsKey(epicFieldId)) {
      myCustomFields.put(epicFieldId, new StandInCustomField(epicFieldId));
    }
    myEpicLinkType = epicLinkTypeId == null ? null : new StandInIssueLink.Type(epicLinkTypeId);

    for (Site.IssueDef d : site.issues) {
      String what = "issue " + (d.key != null ? d.key : d.id);
      if (d.key == null || d.project == null) throw new IllegalArgumentException(what + ": key and project are needed");
      Map<Long, String> fields = new LinkedHashMap<>();
      for (Map.Entry<String, String> e : d.fields.entrySet()) {
        fields.put(Long.parseLong(e.getKey().startsWith("customfield_") ? e.getKey().substring(12) : e.getKey()), e.getValue());
      }
      Instant created = siteDate(d.created, what + ": created");
      if (created == null) throw new IllegalArgumentException(what + ": created is needed");
      Instant resolved = siteDate(d.resolved, what + ": resolved");
      Instant updated = siteDate(d.updated, what + ": updated");
      if (updated == null) updated = resolved != null && resolved.isAfter(created) ? resolved : created;
      StandInIssue issue = new StandInIssue(d.id, d.key, d.project, known(myIssueTypes, d.type, what + ": type"),
        known(myStatuses, d.status, what + ": status"), d.resolution == null ? null : known(myResolutions, d.resolution, what + ": resolution"),
        new LinkedHashSet<>(d.labels), created, updated, resolved, fields, epicFieldId);
      put(myIssues, d.id, issue, "issue id");
      put(myIssuesByKey, d.key.toUpperCase(Locale.ROOT), issue, "issue key");
    }
    for (Site.IssueDef d : site.issues) {
      if (d.epic == null) continue;
      StandInIssue story = myIssues.get(d.id);
      StandInIssue epic = known(myIssuesByKey, d.epic.toUpperCase(Locale.ROOT), "issue " + d.key + ": epic");
      story.setEpic(epic);
      if (myEpicLinkType != null) {
        StandInIssueLink link = new StandInIssueLink(myEpicLinkType.getId(), story.getId());
        myOutwardLinks.computeIfAbsent(epic.getId(), k -> new ArrayList<>()).add(link);
      }
    }
  }

  private static <K, V> void put(Map<K, V> map, K key, V value, String what) {
    if (map.put(key, value) != null) throw new IllegalArgumentException("two of the site's " + what + "s are " + key);
  }

  private static <V> V known(Map<String, V> map, String id, String what) {
    V value = id == null ? null : map.get(id);
    if (value == null) throw new IllegalArgumentException(what + " " + id + " is not in the site");
    return value;
  }

  private static Instant siteDate(String text, String what) {
    if (text == null) return null;
    Instant date = parseDate(text);
    if (date == null) throw new IllegalArgumentException(what + ": " + text + " is no date");
    return date;
  }

  /** A site date: an ISO instant, a date and time with an offset, or a date or date and time in UTC; null if none. */
  public static Instant parseDate(String text) {
    try {
      return Instant.parse(text);
    } catch (DateTimeParseException ignored) {
      // try the other forms
    }
    try {
      return OffsetDateTime.parse(text).toInstant();
    } catch (DateTimeParseException ignored) {
      // try the other forms
    }
    try {
      return LocalDateTime.parse(text).toInstant(ZoneOffset.UTC);
    } catch (DateTimeParseException ignored) {
      // try the other forms
    }
    try {
      return LocalDate.parse(text).atStartOfDay(ZoneOffset.UTC).toInstant();
    } catch (DateTimeParseException ignored) {
      return null;
    }
  }

  public Site getSite() {
    return mySite;
  }

  // ---- users

  /** The site user with the key, or null. */
  public ApplicationUser getUser(String key) {
    return key == null ? null : myUsers.get(key);
  }

  /** The site's entry for the user (admin, structure access, create-structures, groups), or null. */
  public Site.User siteUser(ApplicationUser user) {
    StandInUser u = user == null ? null : myUsers.get(user.getKey());
    return u == null ? null : u.getSiteUser();
  }

  public boolean isAdmin(ApplicationUser user) {
    Site.User u = siteUser(user);
    return u != null && u.admin;
  }

  public boolean hasPermission(GlobalPermissionKey permission, ApplicationUser user) {
    // Only ADMINISTER can be granted, from the site user's admin flag, and any other key gives
    // false, unlike Jira, which checks its global permission grants.
    return permission == GlobalPermissionKey.ADMINISTER && isAdmin(user);
  }

  public StandInAuthenticationContext getAuthenticationContext() {
    return myAuthenticationContext;
  }

  public UserManager getUserManager() {
    return myUserManager;
  }

  private final UserManager myUserManager = new UserManager() {
    @Override
    public ApplicationUser getUserByKey(String key) {
      return getUser(key);
    }

    @Override
    public ApplicationUser getUserByName(String userName) {
      if (userName == null) return null;
      for (StandInUser u : myUsers.values()) if (u.getName().equalsIgnoreCase(userName)) return u;
      return null;
    }
  };

  /** The base URL the host serves at (SAL's, and the avatar URLs'). */
  public void setBaseUrl(String baseUrl) {
    myBaseUrl = baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl;
  }

  public AvatarService getAvatarService() {
    return myAvatarService;
  }

  private final AvatarService myAvatarService = (remoteUser, avatarUser) -> {
    try {
      // The remote user is ignored, so every caller gets the same URL for a given avatar user,
      // unlike Jira's service, which takes the viewer into account.
      String owner = avatarUser == null ? "" : "ownerId=" + URLEncoder.encode(avatarUser.getKey(), "UTF-8") + "&";
      return URI.create(myBaseUrl + "/secure/useravatar?" + owner + "size=medium");
    } catch (UnsupportedEncodingException e) {
      throw new IllegalStateException(e);
    }
  };

  // ---- constants, custom fields, links

  Collection<StandInConstant> issueTypes() {
    return myIssueTypes.values();
  }

  Collection<StandInConstant> resolutions() {
    return myResolutions.values();
  }

  Collection<StandInStatus> statuses() {
    return myStatuses.values();
  }

  public ConstantsManager getConstantsManager() {
    return myConstantsManager;
  }

  private final ConstantsManager myConstantsManager = new ConstantsManager() {
    @Override
    public Collection<IssueType> getAllIssueTypeObjects() {
      return Collections.unmodifiableCollection(new ArrayList<IssueType>(myIssueTypes.values()));
    }

    @Override
    public Collection<String> getAllIssueTypeIds() {
      return Collections.unmodifiableCollection(new ArrayList<>(myIssueTypes.keySet()));
    }

    @Override
    public Collection<Resolution> getResolutions() {
      return Collections.unmodifiableCollection(new ArrayList<Resolution>(myResolutions.values()));
    }

    @Override
    public IssueType getIssueType(String id) {
      return id == null ? null : myIssueTypes.get(id);
    }
  };

  public CustomFieldManager getCustomFieldManager() {
    return myCustomFieldManager;
  }

  private final CustomFieldManager myCustomFieldManager = new CustomFieldManager() {
    @Override
    public boolean exists(String id) {
      for (StandInCustomField f : myCustomFields.values()) if (f.getId().equals(id)) return true;
      return false;
    }
  };

  public IssueLinkManager getIssueLinkManager() {
    return myIssueLinkManager;
  }

  private final IssueLinkManager myIssueLinkManager = new IssueLinkManager() {
    @Override
    public List<IssueLink> getOutwardLinks(Long sourceId) {
      // Only epic links are recorded, each under its epic as source, so every other issue gets an
      // empty read-only list, unlike Jira, which keeps links of every type.
      return links(myOutwardLinks, sourceId);
    }
  };

  private static List<IssueLink> links(Map<Long, List<IssueLink>> links, Long issueId) {
    List<IssueLink> list = issueId == null ? null : links.get(issueId);
    return list == null ? Collections.<IssueLink>emptyList() : Collections.unmodifiableList(list);
  }

  /** The link type with the id (the site's epic link type is the only one), or null. */
  public IssueLinkType getIssueLinkType(long id) {
    return myEpicLinkType != null && myEpicLinkType.getId() == id ? myEpicLinkType : null;
  }

  /** The issue type with the id, or null. */
  public IssueType getIssueType(String id) {
    return myConstantsManager.getIssueType(id);
  }

  /** The custom field with the id, or null. */
  public CustomField getCustomField(long id) {
    return myCustomFields.get(id);
  }

  // ---- properties, licence, i18n

  /** Jira's application properties, in memory. */
  public ApplicationProperties getApplicationProperties() {
    return myApplicationProperties;
  }

  private final ApplicationProperties myApplicationProperties = new ApplicationProperties() {
    @Override
    public String getString(String key) {
      return myProperties.get(key);
    }

    @Override
    public void setString(String key, String value) {
      // A null value removes the key, so getString then gives null; properties live only in memory
      // and start empty, with none of Jira's default values.
      if (value == null) myProperties.remove(key);
      else myProperties.put(key, value);
    }
  };

  /** SAL's application properties: the base URL (see {@link #setBaseUrl}). */
  public com.atlassian.sal.api.ApplicationProperties getSalApplicationProperties() {
    return mySalApplicationProperties;
  }

  private final com.atlassian.sal.api.ApplicationProperties mySalApplicationProperties = () -> myBaseUrl;

  public JiraLicenseManager getJiraLicenseManager() {
    return myJiraLicenseManager;
  }

  private final JiraLicenseManager myJiraLicenseManager = () -> getSite().serverId;

  public I18nHelper.BeanFactory getI18nBeanFactory() {
    return myI18nFactory;
  }

  /** The i18n helper of the current user's locale. */
  public I18nHelper getI18nHelper() {
    return myAuthenticationContext.getI18nHelper();
  }

  // ---- issues and search

  /** The issue with the id, or null. */
  public StandInIssue getIssue(long id) {
    return myIssues.get(id);
  }

  /** The issue with the key (case-insensitive), or null. */
  public StandInIssue getIssueByKey(String key) {
    return key == null ? null : myIssuesByKey.get(key.toUpperCase(Locale.ROOT));
  }

  /** All issues, sorted by id. */
  public List<StandInIssue> getAllIssues() {
    return Collections.unmodifiableList(new ArrayList<>(myIssues.values()));
  }

  public SearchService getSearchService() {
    return mySearch;
  }

  public JqlQueryParser getJqlQueryParser() {
    return mySearch;
  }

  /** Whether the query matches the issue, whoever asks. */
  public boolean matches(com.atlassian.jira.issue.Issue issue, Query query) {
    StandInIssue own = issue == null ? null : myIssues.get(issue.getId());
    return own != null && mySearch.matches(query.getWhereClause(), own);
  }

  /** The issues the query finds for the user, sorted by id: any signed-in user sees every issue, anonymous none. */
  public List<com.atlassian.jira.issue.Issue> search(ApplicationUser user, Query query) {
    List<com.atlassian.jira.issue.Issue> result = new ArrayList<>();
    if (user == null) return result;
    for (StandInIssue issue : myIssues.values()) {
      if (mySearch.matches(query.getWhereClause(), issue)) result.add(issue);
    }
    return result;
  }
}
