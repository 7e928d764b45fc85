// Stand-in host: Jira's JQL parser and search service over the site's issues: validation (unknown fields,
// values and operators, bad dates) and the evaluation of a where clause against an issue.
// Fields: project, key, issuetype, status, statusCategory, resolution, labels, created, updated, resolved.
// Constants match by id or by name (case-insensitive), status categories by key or by name. As in Jira, != and
// not in never match an empty field. Dates: yyyy-MM-dd (the whole day for = and !=, its start otherwise) or a
// period before now such as -5d, -2w (UTC).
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
import java.time.ZoneOffset;
import java.time.format.DateTimeParseException;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StandInJqlSearch implements SearchService, JqlQueryParser {
  /**
   * Only these ten fields are known, while Jira knows many more, such as assignee, summary or
   * custom fields, so clauses on those fail validation here.
   */
  private static final Set<String> FIELDS = new HashSet<>(Arrays.asList("project", "key", "issuetype", "status",
    "statuscategory", "resolution", "labels", "created", "updated", "resolved"));

  private static final Set<Operator> EQUALITY =
    EnumSet.of(Operator.EQUALS, Operator.NOT_EQUALS, Operator.IN, Operator.NOT_IN, Operator.IS, Operator.IS_NOT);
  private static final Set<Operator> ORDERING =
    EnumSet.of(Operator.LESS_THAN, Operator.LESS_THAN_EQUALS, Operator.GREATER_THAN, Operator.GREATER_THAN_EQUALS);
  /**
   * Only -Nd and -Nw periods are read, while Jira also takes other units such as h and m, positive
   * and combined periods, and dates with times.
   */
  private static final Pattern PERIOD = Pattern.compile("-(\\d+)([wd])");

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
    // Only date fields take <, <=, > and >= here, while Jira also allows them on issue keys.
    boolean supported = EQUALITY.contains(op) && !(field.equals("key") && (op == Operator.IS || op == Operator.IS_NOT))
      || ORDERING.contains(op) && date;
    if (!supported) {
      messages.addErrorMessage(i18n.getText("jql.validation.operator", op.getDisplayString(), tc.getName()));
      return;
    }
    for (String value : tc.getValues()) {
      if (date) {
        if (parseDateValue(value, Instant.now()) == null) messages.addErrorMessage(i18n.getText("jql.validation.bad-date", value, tc.getName()));
      } else if (field.equals("key")) {
        if (myJira.getIssueByKey(value) == null) messages.addErrorMessage(i18n.getText("jql.validation.no-issue", value, tc.getName()));
      } else if (!field.equals("labels") && !valueExists(field, value)) {
        messages.addErrorMessage(i18n.getText("jql.validation.no-value", value, tc.getName()));
      }
    }
  }

  private boolean valueExists(String field, String value) {
    switch (field) {
      case "project":
        // Only project keys match, and only for projects that have issues, while Jira also matches
        // a project's name or id and knows projects without issues.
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
        return false;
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
          if (issue.equals(myJira.getIssueByKey(value))) return true;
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
          if (issue.getResolution() != null && issue.getResolution().matches(value)) return true;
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
    String field = name.toLowerCase(Locale.ROOT);
    return FIELDS.contains(field) ? field : null;
  }

  /**
   * A JQL date value as {start, end}: a day gives its start and the next day's start, a period gives its
   * point in time and null; null when the value is no date.
   */
  static Instant[] parseDateValue(String value, Instant now) {
    String v = value.trim();
    Matcher m = PERIOD.matcher(v);
    if (m.matches()) {
      Duration unit = Duration.ofDays(m.group(2).equals("w") ? 7 : 1);
      return new Instant[] {now.minus(unit.multipliedBy(Long.parseLong(m.group(1)))), null};
    }
    try {
      // A day starts at midnight UTC here, while Jira reads dates in the searching user's time
      // zone.
      Instant start = LocalDate.parse(v).atStartOfDay(ZoneOffset.UTC).toInstant();
      return new Instant[] {start, start.plus(Duration.ofDays(1))};
    } catch (DateTimeParseException ignored) {
      return null;
    }
  }
}
