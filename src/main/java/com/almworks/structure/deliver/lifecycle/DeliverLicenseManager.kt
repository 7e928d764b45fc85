/*
 * Specializes the shared switching license manager for this plugin and adds two checks for the UI.
 * createVendorManager is the hook that supplies the vendor-license component. That component
 * receives the plugin accessor and sync tools the base class holds from the constructor.
 * isLicenseExpiring combines the licensed state with the expiry and maintenance windows of the
 * effective license. isLicenseAdminable tests global admin permission for the helper's current
 * user.
 */
package com.almworks.structure.deliver.lifecycle

import com.almworks.jira.structure.api.StructurePluginHelper
import com.almworks.jira.structure.api.extension.license.AppSupportStoreReader
import com.almworks.jira.structure.api.extension.license.LicenseData
import com.almworks.structure.commons.license.AbstractSwitchingLicenseManager
import com.almworks.structure.commons.license.CertificateManager
import com.almworks.structure.commons.license.LicenseUtil
import com.almworks.structure.commons.platform.SyncToolsFactory
import com.atlassian.jira.config.properties.ApplicationProperties
import com.atlassian.jira.license.JiraLicenseManager
import com.atlassian.jira.permission.GlobalPermissionKey
import com.atlassian.plugin.PluginAccessor
import com.atlassian.upm.api.license.PluginLicenseManager

class DeliverLicenseManager(
    val pluginHelper: StructurePluginHelper,
    applicationProperties: ApplicationProperties?,
    jiraLicenseManager: JiraLicenseManager?,
    certificateManager: CertificateManager?,
    pluginLicenseManager: PluginLicenseManager?,
    appSupportStore: AppSupportStoreReader?,
    pluginAccessor: PluginAccessor?,
    syncToolsFactory: SyncToolsFactory?
) : AbstractSwitchingLicenseManager(applicationProperties, jiraLicenseManager, certificateManager,
        pluginLicenseManager, appSupportStore, pluginAccessor, syncToolsFactory) {

    override fun createVendorManager(
        applicationProperties: ApplicationProperties?,
        jiraLicenseManager: JiraLicenseManager?,
        certificateManager: CertificateManager?,
        appSupportStore: AppSupportStoreReader?
    ) : DeliverVendorManager {

        // myPluginAccessor and mySyncToolsFactory come from the base class, because this hook's
        // signature does not pass them in.
        return DeliverVendorManager(applicationProperties, jiraLicenseManager, certificateManager,
                appSupportStore, myPluginAccessor, mySyncToolsFactory)
    }

    val isLicenseExpiring: Boolean get() {
        val l: LicenseData = effectiveLicense
        // Read once, so both window checks use the same instant.
        val time = System.currentTimeMillis()
        // An unlicensed state alone gives true. Otherwise, true if either the license or its
        // maintenance is expiring soon at this time. A valid license far from both ends gives
        // false.
        return !isLicensed || LicenseUtil.isExpiringSoon(l, time) || LicenseUtil.isMaintenanceExpiringSoon(l, time)
    }

    /**
     * Checks the Jira global ADMINISTER permission for the user the helper reports as current.
     */
    val isLicenseAdminable: Boolean get() = pluginHelper.hasPermission(GlobalPermissionKey.ADMINISTER, pluginHelper.user)
}
