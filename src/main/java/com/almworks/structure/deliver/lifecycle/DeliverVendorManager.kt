/*
 * Configures the shared vendor license manager for this plugin. It passes the product id and the
 * license-key and start-time property paths to the base class and forwards every other
 * collaborator unchanged. DeliverLicenseManager creates it through its createVendorManager hook.
 */
package com.almworks.structure.deliver.lifecycle

import com.almworks.jira.structure.api.extension.license.AppSupportStoreReader
import com.almworks.structure.commons.license.AbstractVendorLicenseManager
import com.almworks.structure.commons.license.CertificateManager
import com.almworks.structure.commons.platform.SyncToolsFactory
import com.atlassian.jira.config.properties.ApplicationProperties
import com.atlassian.jira.license.JiraLicenseManager
import com.atlassian.plugin.PluginAccessor

class DeliverVendorManager(
    applicationProperties: ApplicationProperties?,
    jiraLicenseManager: JiraLicenseManager?,
    certificateManager: CertificateManager?,
    appSupportStore: AppSupportStoreReader?,
    pluginAccessor: PluginAccessor?,
    syncToolsFactory: SyncToolsFactory?
) : AbstractVendorLicenseManager(applicationProperties, jiraLicenseManager,
        certificateManager, appSupportStore, pluginAccessor, syncToolsFactory,
        DELIVER_PRODUCT_ID, DELIVER_LICENSE_KEY_PATH, DELIVER_LICENSE_START_TIME_PATH) {

    /**
     * Returns the shared plugin key rather than a key of its own.
     */
    override fun getPluginKey() = PLUGIN_KEY

}
