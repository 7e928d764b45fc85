// Stand-in host: the host's own texts (JQL syntax and validation messages), a resource bundle the stand-in
// I18nHelper reads after the plugin's bundle. Patterns are MessageFormat patterns.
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
        "Error in the JQL query: expected " + e[1] + " at character {1} but found ''{0}''."});
      contents.add(new Object[] {"jql.parse." + e[0] + ".eof",
        "Error in the JQL query: expected " + e[1] + " but the query ends at character {0}."});
    }
    contents.add(new Object[] {"jql.parse.unclosed-quote", "Error in the JQL query: the quote at character {0} is never closed."});
    contents.add(new Object[] {"jql.parse.illegal-char", "Error in the JQL query: the character ''{0}'' at character {1} is not allowed here."});
    contents.add(new Object[] {"jql.validation.no-field", "Field ''{0}'' does not exist or you do not have permission to view it."});
    contents.add(new Object[] {"jql.validation.operator", "The operator ''{0}'' is not supported by the ''{1}'' field."});
    contents.add(new Object[] {"jql.validation.no-value", "The value ''{0}'' does not exist for the field ''{1}''."});
    contents.add(new Object[] {"jql.validation.no-issue", "An issue with key ''{0}'' does not exist for field ''{1}''."});
    contents.add(new Object[] {"jql.validation.bad-date",
      "Date value ''{0}'' for field ''{1}'' is invalid. Valid formats: ''yyyy-MM-dd'' or a period such as ''-5d'' or ''-2w''."});
    return contents.toArray(new Object[0][]);
  }
}
