// Stand-in for com.almworks.jira.structure.api.extension.license.AppSupportStoreReader (the structure API), written
// from its callers: reads what apps reported to the structure core.
package com.almworks.jira.structure.api.extension.license;

public interface AppSupportStoreReader {
}
