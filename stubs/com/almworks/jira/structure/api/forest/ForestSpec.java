// Stand-in for com.almworks.jira.structure.api.forest.ForestSpec (the structure API), written from its callers:
// names a forest: a structure's, or a query's, with transformations applied in order.
package com.almworks.jira.structure.api.forest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class ForestSpec {
  private final Long myStructureId;
  private final String myQueryType;
  private final String myQuery;
  private final List<Transformation> myTransformations;

  private ForestSpec(Long structureId, String queryType, String query, List<Transformation> transformations) {
    myStructureId = structureId;
    myQueryType = queryType;
    myQuery = query;
    myTransformations = transformations;
  }

  /** The forest of a structure. */
  public static ForestSpec structure(long structureId) {
    return new ForestSpec(structureId, null, null, Collections.emptyList());
  }

  /** The forest a query of the given type (for example "jql") builds. */
  public static ForestSpec sQuery(String queryType, String query) {
    return new ForestSpec(null, queryType, query, Collections.emptyList());
  }

  /** The structure whose forest this is, or null for a query's forest. */
  public Long getStructureId() {
    return myStructureId;
  }

  /** The query's type, or null for a structure's forest. */
  public String getQueryType() {
    return myQueryType;
  }

  public String getQuery() {
    return myQuery;
  }

  /** The transformations, in the order they apply. */
  public List<Transformation> getTransformations() {
    return myTransformations;
  }

  /** This forest with one more transformation, by its module key and parameters. */
  public ForestSpec transform(String module, Map<String, Object> params) {
    List<Transformation> transformations = new ArrayList<>(myTransformations);
    transformations.add(new Transformation(module, params));
    return new ForestSpec(myStructureId, myQueryType, myQuery, Collections.unmodifiableList(transformations));
  }

  @Override
  public String toString() {
    String base = myStructureId != null ? "structure " + myStructureId : myQueryType + " query \"" + myQuery + "\"";
    return myTransformations.isEmpty() ? base : base + " " + myTransformations;
  }

  /** One transformation: a module key and its parameters. */
  public static final class Transformation {
    private final String myModule;
    private final Map<String, Object> myParams;

    private Transformation(String module, Map<String, Object> params) {
      myModule = module;
      myParams = params == null ? Collections.emptyMap() : Collections.unmodifiableMap(new LinkedHashMap<>(params));
    }

    public String getModule() {
      return myModule;
    }

    public Map<String, Object> getParams() {
      return myParams;
    }

    @Override
    public String toString() {
      return myModule + myParams;
    }
  }
}
