// Stand-in host: the texts of the stand-in JQL parser and checks, in plain words of this project, a resource
// bundle the stand-in I18nHelper reads after the plugin's bundle. Patterns are MessageFormat patterns.
package com.atlassian.jira.standin;

import java.util.ArrayList;
import java.util.List;
import java.util.ListResourceBundle;

public class StandInJiraText extends ListResourceBundle {
  /** What the parser expected, per key suffix of jql.parse.* */
  private static final String[][] EXPECTED = {
    {"field", "a field name"},
    {"operator", "an operator (=, !=, <, <=, >, >=, in, not in, is, is not)"},
    {"value", "a value"},
    {"empty", "EMPTY"},
    {"list", "a list of values in parentheses"},
    {"list-next", "a comma or a closing parenthesis"},
    {"close", "a closing parenthesis"},
    {"connector", "AND, OR or the end of the query"},
  };

  @Override
  protected Object[][] getContents() {
    List<Object[]> contents = new ArrayList<>();
    for (String[] e : EXPECTED) {
      contents.add(new Object[] {"jql.parse." + e[0],
        "The query needs " + e[1] + " at position {1}, not ''{0}''."});
      contents.add(new Object[] {"jql.parse." + e[0] + ".eof",
        "The query ends at position {0}, where it needs " + e[1] + "."});
    }
    contents.add(new Object[] {"jql.parse.unclosed-quote", "The quote at position {0} has no closing quote."});
    contents.add(new Object[] {"jql.parse.illegal-char", "''{0}'' can not stand at position {1}."});
    contents.add(new Object[] {"jql.validation.no-field", "There is no field ''{0}'' that you may search."});
    contents.add(new Object[] {"jql.validation.operator", "The field ''{1}'' takes no ''{0}''."});
    contents.add(new Object[] {"jql.validation.no-value", "The field ''{1}'' has no value ''{0}''."});
    contents.add(new Object[] {"jql.validation.no-issue", "The field ''{1}'' names ''{0}'', but there is no such issue."});
    contents.add(new Object[] {"jql.validation.bad-date",
      "The field ''{1}'' takes a date such as 2024-03-15 or a period such as -5d or -2w, not ''{0}''."});
    return contents.toArray(new Object[0][]);
  }
}
