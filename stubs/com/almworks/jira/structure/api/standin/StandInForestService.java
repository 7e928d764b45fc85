// Stand-in host for the structure API: the forests that forest specs name. A structure's forest is the site's
// (the current user needs VIEW on the structure); a "jql" query's forest has the issues the JQL finds for the
// current user as roots; the "inserter-jql" transformation adds the issues its "jql" finds (at most "limit" of them,
// 0 for all) as roots after the others. Each call of getLatest reads the issues afresh.
package com.almworks.jira.structure.api.standin;

import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.forest.ForestService;
import com.almworks.jira.structure.api.forest.ForestSource;
import com.almworks.jira.structure.api.forest.ForestSpec;
import com.almworks.jira.structure.api.forest.VersionedForest;
import com.almworks.jira.structure.api.forest.raw.Forest;
import com.almworks.jira.structure.api.permissions.PermissionLevel;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.jql.parser.JqlParseException;
import com.atlassian.jira.standin.StandInJira;
import com.atlassian.query.Query;

import java.util.List;

final class StandInForestService implements ForestService {
  private static final String JQL_QUERY = "jql";
  private static final String INSERTER_JQL = "com.almworks.jira.structure:inserter-jql";

  private final StandInJira myJira;
  private final StructurePluginHelper myHelper;
  private final StandInStructureManager myStructureManager;
  private final StandInRowManager myRowManager;

  StandInForestService(StandInJira jira, StructurePluginHelper helper, StandInStructureManager structureManager,
    StandInRowManager rowManager)
  {
    myJira = jira;
    myHelper = helper;
    myStructureManager = structureManager;
    myRowManager = rowManager;
  }

  @Override
  public ForestSource getForestSource(ForestSpec spec) throws StructureException {
    Forest structureForest = null;
    if (spec.getStructureId() != null) {
      structureForest = myStructureManager.getStructure(spec.getStructureId(), PermissionLevel.VIEW).getForest();
    } else if (!JQL_QUERY.equals(spec.getQueryType())) {
      throw new IllegalArgumentException("unknown query type in " + spec);
    }
    for (ForestSpec.Transformation transformation : spec.getTransformations()) {
      if (!INSERTER_JQL.equals(transformation.getModule())) {
        throw new IllegalArgumentException("unknown transformation " + transformation.getModule() + " in " + spec);
      }
    }
    Forest base = structureForest;
    return () -> new VersionedForest(build(spec, base));
  }

  private Forest build(ForestSpec spec, Forest structureForest) {
    StandInForest forest = new StandInForest();
    if (structureForest != null) {
      forest.addAll(structureForest);
    } else {
      insertIssues(forest, spec.getQuery(), 0);
    }
    for (ForestSpec.Transformation transformation : spec.getTransformations()) {
      Object jql = transformation.getParams().get("jql");
      Object limit = transformation.getParams().get("limit");
      insertIssues(forest, jql == null ? null : jql.toString(), limit == null ? 0 : Integer.parseInt(limit.toString()));
    }
    return forest;
  }

  /** Adds as roots the issues the JQL finds that the forest does not show yet, at most {@code limit} (0: all). */
  private void insertIssues(StandInForest forest, String jql, int limit) {
    Query query;
    try {
      query = myJira.getJqlQueryParser().parseQuery(jql);
    } catch (JqlParseException e) {
      throw new IllegalArgumentException("cannot parse the JQL of a forest: " + jql, e);
    }
    List<Issue> issues = myJira.search(myHelper.getUser(), query);
    int inserted = 0;
    for (Issue issue : issues) {
      if (limit > 0 && inserted == limit) break;
      long row = myRowManager.getIssueRow(issue.getId());
      if (forest.containsRow(row)) continue;
      forest.add(row, 0);
      inserted++;
    }
  }
}
