/*
 * Plugs into Structure core only to supply app-support info. Widget configuration and REST
 * response data are both null, and each call builds a new info object around the shared license
 * manager.
 */
package com.almworks.structure.deliver.lifecycle

import com.almworks.jira.structure.api.extension.StructureCoreExtension
import com.almworks.jira.structure.api.extension.license.AppSupportInfo

class DeliverCoreExtension(private val licenseManager: DeliverLicenseManager) : StructureCoreExtension {
    override fun getConfigurationForWidget(): Map<String, Any>? = null
    override fun getRestResponseData(requestData: Any?): Any? = null
    override fun getAppSupportInfo(): AppSupportInfo? = DeliverAppSupportInfo(licenseManager)
}
