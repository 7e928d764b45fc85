// Stand-in host: the JQL parser (text to where clause) and the quoting that renders values back, so that a
// rendered query parses back to the same clause.
//   query    := [or]
//   or       := and {OR and};  and := primary {AND primary};  primary := ( or ) | field op operand
//   op       := = | != | < | <= | > | >= | IN | NOT IN | IS | IS NOT
//   operand  := value | EMPTY (with IS, IS NOT) | ( [value {, value}] ) (with IN, NOT IN)
//   value    := a bare word or a quoted string ("...", backslash escapes)
// Keywords are case-insensitive. Syntax errors throw JqlParseException with an i18n key of StandInJiraText.
package com.atlassian.jira.standin;

import com.atlassian.jira.jql.parser.JqlParseErrorMessage;
import com.atlassian.jira.jql.parser.JqlParseException;
import com.atlassian.query.Query;
import com.atlassian.query.QueryImpl;
import com.atlassian.query.clause.AndClause;
import com.atlassian.query.clause.Clause;
import com.atlassian.query.clause.OrClause;
import com.atlassian.query.clause.TerminalClause;
import com.atlassian.query.operator.Operator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public final class StandInJql {
  /**
   * Far fewer words are reserved here than in Jira, whose JQL also reserves words such as order,
   * by and null.
   */
  private static final Set<String> RESERVED =
    new HashSet<>(Arrays.asList("and", "or", "not", "in", "is", "empty"));
  private static final String SPECIAL = "()\",=!<>";

  private enum Kind { WORD, STRING, OP, LPAREN, RPAREN, COMMA, END }

  private static final class Token {
    final Kind kind;
    final String text;
    /** 1-based character position in the query */
    final int pos;

    Token(Kind kind, String text, int pos) {
      this.kind = kind;
      this.text = text;
      this.pos = pos;
    }

    boolean isWord(String keyword) {
      return kind == Kind.WORD && text.equalsIgnoreCase(keyword);
    }

    boolean isReserved() {
      return kind == Kind.WORD && RESERVED.contains(text.toLowerCase(Locale.ROOT));
    }
  }

  private final List<Token> myTokens;
  private int myIndex;

  private StandInJql(List<Token> tokens) {
    myTokens = tokens;
  }

  /** Parses the JQL text; an empty text gives a query without a where clause. */
  public static Query parse(String jql) throws JqlParseException {
    StandInJql parser = new StandInJql(lex(jql == null ? "" : jql));
    Clause where = null;
    if (parser.peek().kind != Kind.END) where = parser.parseOr();
    if (parser.peek().kind != Kind.END) throw parser.error("connector");
    return new QueryImpl(where, jql == null ? "" : jql);
  }

  /** The text as a JQL value or field name: bare when it lexes back as one word, else quoted. */
  public static String quote(String text) {
    boolean bare = !text.isEmpty() && !RESERVED.contains(text.toLowerCase(Locale.ROOT));
    for (int i = 0; bare && i < text.length(); i++) {
      char c = text.charAt(i);
      bare = !Character.isWhitespace(c) && SPECIAL.indexOf(c) < 0 && c != '\\';
    }
    if (bare) return text;
    StringBuilder sb = new StringBuilder("\"");
    for (char c : text.toCharArray()) {
      if (c == '"' || c == '\\') sb.append('\\');
      sb.append(c);
    }
    return sb.append('"').toString();
  }

  private static List<Token> lex(String s) throws JqlParseException {
    List<Token> tokens = new ArrayList<>();
    int i = 0;
    while (true) {
      while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
      if (i >= s.length()) break;
      char c = s.charAt(i);
      int pos = i + 1;
      if (c == '(') { tokens.add(new Token(Kind.LPAREN, "(", pos)); i++; }
      else if (c == ')') { tokens.add(new Token(Kind.RPAREN, ")", pos)); i++; }
      else if (c == ',') { tokens.add(new Token(Kind.COMMA, ",", pos)); i++; }
      else if (c == '"') {
        StringBuilder sb = new StringBuilder();
        int j = i + 1;
        while (j < s.length() && s.charAt(j) != c) {
          char d = s.charAt(j);
          if (d == '\\' && j + 1 < s.length()) d = s.charAt(++j);
          sb.append(d);
          j++;
        }
        if (j >= s.length()) throw new JqlParseException(new JqlParseErrorMessage("jql.parse.unclosed-quote", pos));
        tokens.add(new Token(Kind.STRING, sb.toString(), pos));
        i = j + 1;
      } else if ("=!<>".indexOf(c) >= 0) {
        String two = i + 1 < s.length() ? s.substring(i, i + 2) : "";
        String op = two.equals("!=") || two.equals("<=") || two.equals(">=") ? two : String.valueOf(c);
        if (op.equals("!")) throw new JqlParseException(new JqlParseErrorMessage("jql.parse.illegal-char", op, pos));
        tokens.add(new Token(Kind.OP, op, pos));
        i += op.length();
      } else if (c == '\\') {
        throw new JqlParseException(new JqlParseErrorMessage("jql.parse.illegal-char", String.valueOf(c), pos));
      } else {
        int j = i;
        while (j < s.length() && !Character.isWhitespace(s.charAt(j)) && SPECIAL.indexOf(s.charAt(j)) < 0 && s.charAt(j) != '\\') j++;
        tokens.add(new Token(Kind.WORD, s.substring(i, j), pos));
        i = j;
      }
    }
    tokens.add(new Token(Kind.END, "", s.length() + 1));
    return tokens;
  }

  private Token peek() {
    return myTokens.get(myIndex);
  }

  private Token next() {
    Token t = myTokens.get(myIndex);
    if (t.kind != Kind.END) myIndex++;
    return t;
  }

  /** The syntax error "expected {@code expected}" at the current token. */
  private JqlParseException error(String expected) {
    Token t = peek();
    JqlParseErrorMessage message = t.kind == Kind.END
      ? new JqlParseErrorMessage("jql.parse." + expected + ".eof", t.pos)
      : new JqlParseErrorMessage("jql.parse." + expected, t.text, t.pos);
    return new JqlParseException(message);
  }

  /**
   * There is no NOT prefix on a clause and no ORDER BY here, though Jira accepts both; ORDER after
   * a clause fails as a missing connector.
   */
  private Clause parseOr() throws JqlParseException {
    List<Clause> clauses = new ArrayList<>();
    clauses.add(parseAnd());
    while (peek().isWord("or")) {
      next();
      clauses.add(parseAnd());
    }
    return clauses.size() == 1 ? clauses.get(0) : new OrClause(clauses);
  }

  private Clause parseAnd() throws JqlParseException {
    List<Clause> clauses = new ArrayList<>();
    clauses.add(parsePrimary());
    while (peek().isWord("and")) {
      next();
      clauses.add(parsePrimary());
    }
    return clauses.size() == 1 ? clauses.get(0) : new AndClause(clauses);
  }

  private Clause parsePrimary() throws JqlParseException {
    if (peek().kind == Kind.LPAREN) {
      next();
      Clause clause = parseOr();
      if (peek().kind != Kind.RPAREN) throw error("close");
      next();
      return clause;
    }
    String field = name("field");
    Operator operator = parseOperator();
    switch (operator) {
      case IS:
      case IS_NOT:
        // Only the word EMPTY is taken after IS or IS NOT, while Jira also accepts NULL there.
        if (!peek().isWord("empty")) throw error("empty");
        next();
        return new TerminalClause(field, operator, Collections.<String>emptyList());
      case IN:
      case NOT_IN:
        if (peek().kind != Kind.LPAREN) throw error("list");
        next();
        List<String> values = new ArrayList<>();
        if (peek().kind == Kind.RPAREN) {
          next();
          return new TerminalClause(field, operator, values);
        }
        while (true) {
          values.add(value());
          if (peek().kind == Kind.RPAREN) break;
          if (peek().kind != Kind.COMMA) throw error("list-next");
          next();
        }
        next();
        return new TerminalClause(field, operator, values);
      default:
        // Values are only words or strings, while Jira also allows function calls such as
        // currentUser(); here the opening parenthesis after the word ends parsing in an error.
        return new TerminalClause(field, operator, value());
    }
  }

  private Operator parseOperator() throws JqlParseException {
    Token t = peek();
    if (t.kind == Kind.OP) {
      next();
      switch (t.text) {
        case "=": return Operator.EQUALS;
        case "!=": return Operator.NOT_EQUALS;
        case "<": return Operator.LESS_THAN;
        case "<=": return Operator.LESS_THAN_EQUALS;
        case ">": return Operator.GREATER_THAN;
        default: return Operator.GREATER_THAN_EQUALS;
      }
    }
    if (t.isWord("in")) {
      next();
      return Operator.IN;
    }
    if (t.isWord("not")) {
      next();
      if (!peek().isWord("in")) throw error("operator");
      next();
      return Operator.NOT_IN;
    }
    if (t.isWord("is")) {
      next();
      if (peek().isWord("not")) {
        next();
        return Operator.IS_NOT;
      }
      return Operator.IS;
    }
    throw error("operator");
  }

  /** A field name: a word that is no keyword, or a quoted string. */
  private String name(String expected) throws JqlParseException {
    Token t = peek();
    if (t.kind == Kind.STRING || t.kind == Kind.WORD && !t.isReserved()) return next().text;
    throw error(expected);
  }

  private String value() throws JqlParseException {
    return name("value");
  }
}
