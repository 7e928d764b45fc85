// Stand-in host for the structure API: built from the site file's structures and boards over the stand-in Jira,
// it gives the components the plugin takes (plugin helper, structures, forests, rows, attributes, agile data).
package com.almworks.jira.structure.api.standin;

import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.attribute.StructureAttributeService;
import com.almworks.jira.structure.api.extension.license.AppSupportStoreReader;
import com.almworks.jira.structure.api.forest.ForestService;
import com.almworks.jira.structure.api.permissions.PermissionLevel;
import com.almworks.jira.structure.api.permissions.PermissionRule;
import com.almworks.jira.structure.api.permissions.PermissionSubject;
import com.almworks.jira.structure.api.row.RowManager;
import com.almworks.jira.structure.api.structure.StructureManager;
import com.almworks.structure.commons.agile.GreenHopperIntegration;
import com.almworks.structure.commons.lucene.StructureLuceneHelper;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.standin.Site;
import com.atlassian.jira.standin.StandInJira;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class StandInStructure {
  private final StandInJira myJira;
  private final StructurePluginHelper myPluginHelper;
  private final StandInRowManager myRowManager;
  private final StandInStructureManager myStructureManager;
  private final StandInForestService myForestService;
  private final StandInAttributeService myAttributeService;
  private final GreenHopperIntegration myGreenHopperIntegration;
  private final StructureLuceneHelper myLuceneHelper = new StructureLuceneHelper();
  private final AppSupportStoreReader myAppSupportStore = new AppSupportStoreReader() {};

  public StandInStructure(Site site, StandInJira jira) {
    myJira = jira;
    myPluginHelper = new StructurePluginHelper(jira);
    myRowManager = new StandInRowManager(jira);
    myStructureManager = new StandInStructureManager(jira, myPluginHelper);
    for (Site.StructureDef structure : site.structures) {
      StandInForest forest = new StandInForest();
      addNodes(forest, structure.forest, 0, structure);
      myStructureManager.add(new StandInStructureManager.SiteStructure(structure.id, structure.name, structure.owner,
        rules(structure), forest));
    }
    myForestService = new StandInForestService(jira, myPluginHelper, myStructureManager, myRowManager);
    myAttributeService = new StandInAttributeService(jira, myRowManager);
    myGreenHopperIntegration = new GreenHopperIntegration(site, jira);
  }

  private void addNodes(StandInForest forest, List<Site.ForestNode> nodes, int depth, Site.StructureDef structure) {
    for (Site.ForestNode node : nodes) {
      Issue issue = myJira.getIssueByKey(node.issue);
      if (issue == null) {
        throw new IllegalArgumentException("structure #" + structure.id + " shows " + node.issue + ", no issue of the site");
      }
      forest.add(myRowManager.createRow(issue.getId()), depth);
      addNodes(forest, node.children, depth + 1, structure);
    }
  }

  private static List<PermissionRule> rules(Site.StructureDef structure) {
    List<PermissionRule> rules = new ArrayList<>();
    for (Site.PermissionDef permission : structure.permissions) {
      if (permission.applyStructure != null) {
        rules.add(new PermissionRule.ApplyStructure(permission.applyStructure));
        continue;
      }
      PermissionSubject subject = PermissionSubject.fromEncodedString(permission.subject);
      if (subject == null) {
        throw new IllegalArgumentException("structure #" + structure.id + ": no permission subject " + permission.subject);
      }
      rules.add(new PermissionRule.SetLevel(subject, PermissionLevel.valueOf(permission.level)));
    }
    return Collections.unmodifiableList(rules);
  }

  public StructurePluginHelper getPluginHelper() {
    return myPluginHelper;
  }

  public StructureManager getStructureManager() {
    return myStructureManager;
  }

  public ForestService getForestService() {
    return myForestService;
  }

  public RowManager getRowManager() {
    return myRowManager;
  }

  public StructureAttributeService getAttributeService() {
    return myAttributeService;
  }

  public GreenHopperIntegration getGreenHopperIntegration() {
    return myGreenHopperIntegration;
  }

  public StructureLuceneHelper getLuceneHelper() {
    return myLuceneHelper;
  }

  public AppSupportStoreReader getAppSupportStore() {
    return myAppSupportStore;
  }

  /** The structure is gone: it is no longer found, nor its forest. */
  public void removeStructure(long id) {
    myStructureManager.remove(id);
  }
}
