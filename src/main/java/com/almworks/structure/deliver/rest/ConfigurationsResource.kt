/*
 * REST endpoints under /configs for reading and replacing the default structure reader
 * configuration. Reads need no license and return an empty config when none is stored. Writes
 * require a license, convert the DTO to props, and return the config as the service reports it
 * after the update.
 */
package com.almworks.structure.deliver.rest

import com.almworks.jira.structure.api.StructurePluginHelper
import com.almworks.structure.commons.rest.NoCacheRestInterceptor
import com.almworks.structure.cortex.system.MissingException
import com.almworks.structure.deliver.lifecycle.DeliverLicenseManager
import com.almworks.structure.deliver.rest.dto.RestStructureReaderConfig
import com.almworks.structure.deliver.rest.interceptor.CortexRestInterceptor
import com.almworks.structure.deliver.service.ConfigService
import com.atlassian.plugins.rest.common.interceptor.InterceptorChain
import com.atlassian.plugins.rest.common.security.AnonymousAllowed
import javax.ws.rs.Consumes
import javax.ws.rs.GET
import javax.ws.rs.PUT
import javax.ws.rs.Path
import javax.ws.rs.Produces
import javax.ws.rs.core.MediaType.APPLICATION_JSON

@Path("/configs")
@Produces(APPLICATION_JSON)
@Consumes(APPLICATION_JSON)
@AnonymousAllowed
@InterceptorChain(NoCacheRestInterceptor::class, CortexRestInterceptor::class)
class ConfigurationsResource(
        helper: StructurePluginHelper,
        licenseManager: DeliverLicenseManager,
        private val configService: ConfigService
) : AbstractDeliverResource(helper, licenseManager) {
    @GET
    @Path("default")
    fun getDefaultStructureReaderConfig(): RestStructureReaderConfig {
        // No license check, so the default config stays readable when unlicensed.
        checkAccessible(checkLicense = false)
        return try {
            RestStructureReaderConfig.Factory.fromModel(configService.getDefaultStructureReaderConfig())
        } catch (ex: MissingException) {
            // A missing default becomes EMPTY instead of an error response; other exceptions still
            // propagate.
            RestStructureReaderConfig.Factory.EMPTY
        }
    }

    @PUT
    @Path("default")
    fun setDefaultStructureReaderConfig(config: RestStructureReaderConfig): RestStructureReaderConfig {
        checkAccessible()
        val props = RestStructureReaderConfig.Factory.toProps(config)
        val updatedConfig = configService.updateDefaultStructureReaderConfig(props)
        // Responds with what updateDefaultStructureReaderConfig returned, not the submitted DTO,
        // so the client sees the stored result.
        return RestStructureReaderConfig.Factory.fromModel(updatedConfig)
    }
}
