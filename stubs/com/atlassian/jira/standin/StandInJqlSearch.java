// Stand-in host: Jira's JQL parser and search service over the site's issues: validation (unknown fields,
// values and operators, bad dates) and the evaluation of a where clause against an issue.
// Fields: project, key (issuekey, issue, id), issuetype (type), status, statusCategory (category), resolution,
// labels, created, updated, resolved (resolutiondate). Constants match by id or by name (case-insensitive),
// status categories by key or by name; "Unresolved" is the empty resolution. As in Jira, != and not in never match
// an empty field. Dates: yyyy-MM-dd or yyyy/MM/dd (the whole day for = and !=, its start otherwise),
// yyyy-MM-dd HH:mm, an ISO instant, or a period from now such as -5d, -2w, -3h, -30m (UTC).
package com.atlassian.jira.standin;

import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.jql.parser.JqlParseException;
import com.atlassian.jira.jql.parser.JqlQueryParser;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.util.MessageSet;
import com.atlassian.query.Query;
import com.atlassian.query.clause.AndClause;
import com.atlassian.query.clause.Clause;
import com.atlassian.query.clause.OrClause;
import com.atlassian.query.clause.TerminalClause;
import com.atlassian.query.operator.Operator;

import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StandInJqlSearch implements SearchService, JqlQueryParser {
  private static final Map<String, String> FIELDS = new HashMap<>();

  static {
    for (String f : new String[] {"project", "key", "issuetype", "status", "statuscategory", "resolution", "labels",
      "created", "updated", "resolved"}) FIELDS.put(f, f);
    FIELDS.put("issuekey", "key");
    FIELDS.put("issue", "key");
    FIELDS.put("id", "key");
    FIELDS.put("type", "issuetype");
    FIELDS.put("category", "statuscategory");
    FIELDS.put("resolutiondate", "resolved");
  }

  private static final Set<Operator> EQUALITY =
    EnumSet.of(Operator.EQUALS, Operator.NOT_EQUALS, Operator.IN, Operator.NOT_IN, Operator.IS, Operator.IS_NOT);
  private static final Set<Operator> ORDERING =
    EnumSet.of(Operator.LESS_THAN, Operator.LESS_THAN_EQUALS, Operator.GREATER_THAN, Operator.GREATER_THAN_EQUALS);
  private static final Pattern PERIOD = Pattern.compile("([-+]?)(\\d+)([wdhm])");
  private static final Pattern KEY = Pattern.compile("([A-Za-z][A-Za-z0-9_]*)-(\\d+)");
  private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("uuuu[-][/]MM[-][/]dd");
  private static final DateTimeFormatter MINUTE = DateTimeFormatter.ofPattern("uuuu[-][/]MM[-][/]dd HH:mm");

  private final StandInJira myJira;

  StandInJqlSearch(StandInJira jira) {
    myJira = jira;
  }

  @Override
  public Query parseQuery(String jql) throws JqlParseException {
    return StandInJql.parse(jql);
  }

  @Override
  public String getJqlString(Query query) {
    return query.getQueryString();
  }

  @Override
  public MessageSet validateQuery(ApplicationUser user, Query query) {
    StandInMessageSet messages = new StandInMessageSet();
    if (query.getWhereClause() != null) {
      validate(query.getWhereClause(), myJira.getI18nBeanFactory().getInstance(user), messages);
    }
    return messages;
  }

  private void validate(Clause clause, I18nHelper i18n, StandInMessageSet messages) {
    for (Clause sub : clause.getClauses()) validate(sub, i18n, messages);
    if (!(clause instanceof TerminalClause)) return;
    TerminalClause tc = (TerminalClause) clause;
    String field = field(tc.getName());
    Operator op = tc.getOperator();
    if (field == null) {
      messages.addErrorMessage(i18n.getText("jql.validation.no-field", tc.getName()));
      return;
    }
    boolean date = isDate(field);
    boolean supported = EQUALITY.contains(op) && !(field.equals("key") && (op == Operator.IS || op == Operator.IS_NOT))
      || ORDERING.contains(op) && (date || field.equals("key"));
    if (!supported) {
      messages.addErrorMessage(i18n.getText("jql.validation.operator", op.getDisplayString(), tc.getName()));
      return;
    }
    for (String value : tc.getValues()) {
      if (date) {
        if (parseDateValue(value, Instant.now()) == null) messages.addErrorMessage(i18n.getText("jql.validation.bad-date", value, tc.getName()));
      } else if (field.equals("key")) {
        boolean known = ORDERING.contains(op) ? KEY.matcher(value).matches() || issueById(value) != null : issueByKeyOrId(value) != null;
        if (!known) messages.addErrorMessage(i18n.getText("jql.validation.no-issue", value, tc.getName()));
      } else if (!field.equals("labels") && !valueExists(field, value)) {
        messages.addErrorMessage(i18n.getText("jql.validation.no-value", value, tc.getName()));
      }
    }
  }

  private boolean valueExists(String field, String value) {
    switch (field) {
      case "project":
        for (StandInIssue issue : myJira.getAllIssues()) if (issue.getProjectKey().equalsIgnoreCase(value)) return true;
        return false;
      case "issuetype":
        for (StandInConstant c : myJira.issueTypes()) if (c.matches(value)) return true;
        return false;
      case "status":
        for (StandInStatus s : myJira.statuses()) if (s.matches(value)) return true;
        return false;
      case "statuscategory":
        for (StandInStatus.Category c : StandInStatus.Category.values()) if (c.matches(value)) return true;
        return false;
      case "resolution":
        for (StandInConstant c : myJira.resolutions()) if (c.matches(value)) return true;
        return isUnresolved(value);
      default:
        return true;
    }
  }

  /** Whether the issue matches the where clause (null matches every issue); an invalid clause matches none. */
  public boolean matches(Clause clause, StandInIssue issue) {
    return clause == null || evaluate(clause, issue, Instant.now());
  }

  private boolean evaluate(Clause clause, StandInIssue issue, Instant now) {
    if (clause instanceof AndClause) {
      for (Clause sub : clause.getClauses()) if (!evaluate(sub, issue, now)) return false;
      return true;
    }
    if (clause instanceof OrClause) {
      for (Clause sub : clause.getClauses()) if (evaluate(sub, issue, now)) return true;
      return false;
    }
    if (!(clause instanceof TerminalClause)) return false;
    TerminalClause tc = (TerminalClause) clause;
    String field = field(tc.getName());
    if (field == null) return false;
    Operator op = tc.getOperator();
    if (isDate(field)) return matchDate(dateOf(field, issue), op, tc, now);
    boolean empty = isEmpty(field, issue);
    switch (op) {
      case IS:
        return empty;
      case IS_NOT:
        return !empty;
      case EQUALS:
      case IN:
        return anyValueMatches(field, issue, tc);
      case NOT_EQUALS:
      case NOT_IN:
        return !empty && !anyValueMatches(field, issue, tc);
      case LESS_THAN:
      case LESS_THAN_EQUALS:
      case GREATER_THAN:
      case GREATER_THAN_EQUALS:
        return field.equals("key") && matchKeyOrder(issue, op, tc.getValues().get(0));
      default:
        return false;
    }
  }

  private boolean isEmpty(String field, StandInIssue issue) {
    switch (field) {
      case "resolution":
        return issue.getResolution() == null;
      case "labels":
        return issue.getLabels().isEmpty();
      default:
        return false;
    }
  }

  private boolean anyValueMatches(String field, StandInIssue issue, TerminalClause tc) {
    for (String value : tc.getValues()) {
      switch (field) {
        case "project":
          if (issue.getProjectKey().equalsIgnoreCase(value)) return true;
          break;
        case "key":
          if (issue.equals(issueByKeyOrId(value))) return true;
          break;
        case "issuetype":
          if (issue.getIssueType().matches(value)) return true;
          break;
        case "status":
          if (issue.getStatus().matches(value)) return true;
          break;
        case "statuscategory":
          if (issue.getStatus().getStatusCategory().matches(value)) return true;
          break;
        case "resolution":
          if (issue.getResolution() != null ? issue.getResolution().matches(value) : isUnresolved(value) && !valueIsResolution(value)) return true;
          break;
        case "labels":
          if (issue.getLabels().contains(value)) return true;
          break;
        default:
          break;
      }
    }
    return false;
  }

  private boolean isUnresolved(String value) {
    return "unresolved".equalsIgnoreCase(value);
  }

  private boolean valueIsResolution(String value) {
    for (StandInConstant c : myJira.resolutions()) if (c.matches(value)) return true;
    return false;
  }

  private boolean matchKeyOrder(StandInIssue issue, Operator op, String value) {
    StandInIssue byId = issueById(value);
    Matcher m = KEY.matcher(byId != null ? byId.getKey() : value);
    Matcher own = KEY.matcher(issue.getKey());
    if (!m.matches() || !own.matches() || !m.group(1).equalsIgnoreCase(own.group(1))) return false;
    return compare(Long.compare(Long.parseLong(own.group(2)), Long.parseLong(m.group(2))), op);
  }

  private static boolean compare(int c, Operator op) {
    switch (op) {
      case LESS_THAN: return c < 0;
      case LESS_THAN_EQUALS: return c <= 0;
      case GREATER_THAN: return c > 0;
      case GREATER_THAN_EQUALS: return c >= 0;
      default: return false;
    }
  }

  private boolean matchDate(Instant t, Operator op, TerminalClause tc, Instant now) {
    if (op == Operator.IS) return t == null;
    if (op == Operator.IS_NOT) return t != null;
    if (t == null) return false;
    boolean any = false;
    for (String value : tc.getValues()) {
      Instant[] range = parseDateValue(value, now);
      if (range == null) return false;
      switch (op) {
        case EQUALS:
        case IN:
        case NOT_EQUALS:
        case NOT_IN:
          any |= range[1] == null ? t.equals(range[0]) : !t.isBefore(range[0]) && t.isBefore(range[1]);
          break;
        default:
          return compare(t.compareTo(range[0]), op);
      }
    }
    return op == Operator.NOT_EQUALS || op == Operator.NOT_IN ? !any : any;
  }

  private static Instant dateOf(String field, StandInIssue issue) {
    switch (field) {
      case "created": return issue.created();
      case "updated": return issue.updated();
      default: return issue.resolved();
    }
  }

  private static boolean isDate(String field) {
    return field.equals("created") || field.equals("updated") || field.equals("resolved");
  }

  private static String field(String name) {
    return FIELDS.get(name.toLowerCase(Locale.ROOT));
  }

  /**
   * A JQL date value as {start, end}: a day gives its start and the next day's start, a point in time gives
   * itself and null; null when the value is no date.
   */
  static Instant[] parseDateValue(String value, Instant now) {
    String v = value.trim();
    Matcher m = PERIOD.matcher(v);
    if (m.matches()) {
      long n = Long.parseLong(m.group(2)) * (m.group(1).equals("-") ? -1 : 1);
      Duration unit;
      switch (m.group(3)) {
        case "w": unit = Duration.ofDays(7); break;
        case "d": unit = Duration.ofDays(1); break;
        case "h": unit = Duration.ofHours(1); break;
        default: unit = Duration.ofMinutes(1); break;
      }
      return new Instant[] {now.plus(unit.multipliedBy(n)), null};
    }
    try {
      Instant start = LocalDate.parse(v, DAY).atStartOfDay(ZoneOffset.UTC).toInstant();
      return new Instant[] {start, start.plus(Duration.ofDays(1))};
    } catch (DateTimeParseException ignored) {
      // not a day
    }
    try {
      return new Instant[] {LocalDateTime.parse(v, MINUTE).toInstant(ZoneOffset.UTC), null};
    } catch (DateTimeParseException ignored) {
      // not a day and time
    }
    try {
      return new Instant[] {Instant.parse(v), null};
    } catch (DateTimeParseException ignored) {
      return null;
    }
  }

  private StandInIssue issueByKeyOrId(String value) {
    StandInIssue issue = myJira.getIssueByKey(value);
    return issue != null ? issue : issueById(value);
  }

  private StandInIssue issueById(String value) {
    try {
      return myJira.getIssue(Long.parseLong(value));
    } catch (NumberFormatException e) {
      return null;
    }
  }
}
