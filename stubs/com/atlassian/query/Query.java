// Stand-in for com.atlassian.query.Query (a parsed JQL query), written from the project's calls.
package com.atlassian.query;

public interface Query {
  String getQueryString();
}
