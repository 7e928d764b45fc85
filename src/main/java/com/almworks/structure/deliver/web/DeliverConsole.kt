/*
 * Web action that chooses which result the console page renders, based on the current user's
 * authentication and Structure availability. It also exposes getters for the page: configuration
 * presence, the epic issue type, permissions, license state and a timestamp. Each getter delegates
 * to an injected service and reads its state at call time.
 */
package com.almworks.structure.deliver.web

import com.almworks.jira.structure.api.StructurePluginHelper
import com.almworks.jira.structure.api.extension.license.LicenseData
import com.almworks.structure.commons.agile.GreenHopperIntegration
import com.almworks.structure.commons.web.KotlinWebAction
import com.almworks.structure.deliver.lifecycle.DeliverLicenseManager
import com.almworks.structure.deliver.service.ConfigService
import com.almworks.structure.deliver.service.PermissionsService

import java.time.Instant

class DeliverConsole(private val configService: ConfigService,
                     private val permissionsService: PermissionsService,
                     private val myHelper: StructurePluginHelper,
                     private val greenHopperIntegration: GreenHopperIntegration,
                     private val licenseManager: DeliverLicenseManager): KotlinWebAction() {
    override fun action(): String {
        val authenticated = myHelper.isAuthenticated
        // There are three outcomes: an authenticated user with Structure available gets "success",
        // an authenticated user without it gets "disabled", and an anonymous user gets "error"
        // with a message.
        return if (myHelper.isStructureAvailableToCurrentUser && authenticated) {
            "success"
        } else if (authenticated) {
            "disabled"
        } else {
            addErrorMessage(getText("sd.error.anonymous.na"))
            "error"
        }
    }

    fun defaultConfigPresent(): Boolean {
        return configService.hasDefaultStructureReaderConfig()
    }

    /**
     * Returns null when the integration reports no epic issue type.
     */
    fun getEpicIssueTypeId(): String? = greenHopperIntegration.epicIssueType?.id

    fun canCreateDelivery(): Boolean = permissionsService.isCreateDeliveryAllowed(myHelper.user)

    fun canManageConfig(): Boolean = permissionsService.isManageConfigAllowed(myHelper.user)

    fun getIsLicensed(): Boolean = licenseManager.isLicensed

    fun getIsLicenseExpiring(): Boolean = licenseManager.isLicenseExpiring

    fun getIsLicenseAdminable(): Boolean = licenseManager.isLicenseAdminable

    fun getLicense(): LicenseData = licenseManager.effectiveLicense

    /**
     * Server clock in milliseconds since the Unix epoch, read fresh on each call.
     */
    fun getNow() = Instant.now().toEpochMilli()
}
