// Stand-in for com.almworks.jira.structure.api.extension.StructureCoreExtension (the structure API), written from its
// callers: what an app registers with the structure core.
package com.almworks.jira.structure.api.extension;

import com.almworks.jira.structure.api.extension.license.AppSupportInfo;

import java.util.Map;

public interface StructureCoreExtension {
  Map<String, Object> getConfigurationForWidget();

  Object getRestResponseData(Object requestData);

  AppSupportInfo getAppSupportInfo();
}
