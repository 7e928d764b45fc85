/*
 * Reports this plugin's license, version and key to the Structure app-support API, reading the
 * license from the license manager on each call.
 */
package com.almworks.structure.deliver.lifecycle

import com.almworks.jira.structure.api.extension.license.AppSupportInfo
import com.almworks.jira.structure.api.extension.license.LicenseData
import com.almworks.structure.commons.util.CommonUtil

class DeliverAppSupportInfo(private val licenceManager: DeliverLicenseManager) : AppSupportInfo {
    override fun getLicense(): LicenseData = licenceManager.effectiveLicense
    override fun getUserCount(): Int? = 0

    /**
     * Looked up once on first use and then reused; the lookup may give null.
     */
    private val pluginVersion: String? by lazy {
        CommonUtil.getPluginVersion(PLUGIN_KEY)
    }

    override fun getProductVersion() = pluginVersion

    override fun getProductKey() = PLUGIN_KEY
}
