/*
 * REST endpoints under /cfd for a delivery's CFD and its per-team adjustments. GET and POST both
 * go through asyncGetCfd, which runs the simulation and delivery lookups as a job on the
 * "generator" executor; POST differs only in passing forceUpdate = true. The read endpoints skip
 * the license check. The PUT and DELETE team changes require a license and write through
 * DeliveryService.
 */
package com.almworks.structure.deliver.rest

import com.almworks.jira.structure.api.StructurePluginHelper
import com.almworks.jira.structure.api.job.StructureJobManager
import com.almworks.structure.commons.rest.NoCacheRestInterceptor
import com.almworks.structure.deliver.lifecycle.DeliverLicenseManager
import com.almworks.structure.deliver.rest.dto.RestCfdTeamParams
import com.almworks.structure.deliver.rest.dto.RestCfdViewItem
import com.almworks.structure.deliver.rest.interceptor.CortexRestInterceptor
import com.almworks.structure.deliver.service.DeliveryService
import com.almworks.structure.deliver.service.SimulationService
import com.atlassian.plugins.rest.common.interceptor.InterceptorChain
import com.atlassian.plugins.rest.common.security.AnonymousAllowed
import javax.ws.rs.Consumes
import javax.ws.rs.DELETE
import javax.ws.rs.GET
import javax.ws.rs.POST
import javax.ws.rs.PUT
import javax.ws.rs.Path
import javax.ws.rs.PathParam
import javax.ws.rs.Produces
import javax.ws.rs.QueryParam
import javax.ws.rs.core.MediaType.APPLICATION_JSON

@Path("/cfd")
@Produces(APPLICATION_JSON)
@Consumes(APPLICATION_JSON)
@AnonymousAllowed
@InterceptorChain(NoCacheRestInterceptor::class, CortexRestInterceptor::class)
class CfdResource(
        helper: StructurePluginHelper,
        licenseManager: DeliverLicenseManager,
        private val structureJobManager: StructureJobManager,
        private val simulationService: SimulationService,
        private val deliveryService: DeliveryService
) : AbstractDeliverResource(helper, licenseManager) {

    @GET
    @Path("/{deliveryId}")
    fun getCfd(
            @PathParam("deliveryId") id: Long,
            @QueryParam("jobId") jobId: Long?): RestCfdViewItem {
        // No license check here, so the CFD can be viewed even when Deliver is unlicensed.
        checkAccessible(checkLicense = false)
        return asyncGetCfd(id, jobId, false)
    }

    @POST
    @Path("/{deliveryId}")
    fun refreshCfd(
            @PathParam("deliveryId") id: Long,
            @QueryParam("jobId") jobId: Long?): RestCfdViewItem {
        checkAccessible(checkLicense = false)
        // Same path as getCfd, but it asks SimulationService for a forced update.
        return asyncGetCfd(id, jobId, true)
    }

    private fun asyncGetCfd(id: Long, jobId: Long?, forceUpdate: Boolean): RestCfdViewItem {
        // The client's jobId travels in a BasicRequest so the async machinery can associate the
        // call with a job. The handler ignores its request argument and works from id and
        // forceUpdate captured here.
        return async(BasicRequest(jobId), structureJobManager, DELIVER_EXECUTOR_ID,
                asyncHandler { request: BasicRequest? ->
                    val cfdResult = simulationService.getCfd(id, forceUpdate = forceUpdate)
                    val deliveryViewItem = deliveryService.getDeliveryViewItem(id)

                    // Merges the CFD result and the delivery view item into one DTO, using the
                    // service's user cache to render users.
                    RestCfdViewItem.Factory.fromModels(deliveryViewItem, cfdResult, deliveryService.restUserCache)
                })
    }

    @PUT
    @Path("/{deliveryId}/team/{teamId}")
    fun updateTeamAdjustment(
            @PathParam("deliveryId") deliveryId: Long,
            @PathParam("teamId") teamId: Long,
            restTeamAdjustment: RestCfdTeamParams) {
        // Modifying adjustments requires a valid license, unlike reading the CFD.
        checkAccessible()
        // The DTO is converted to service-level props before the update.
        val props = RestCfdTeamParams.Factory.toProps(restTeamAdjustment)
        deliveryService.updateTeamAdjustment(deliveryId, teamId, props)
    }

    @PUT
    @Path("/{deliveryId}/team/{teamId}/ignore")
    fun patchTeamIgnore(@PathParam("deliveryId") deliveryId: Long,
                        @PathParam("teamId") teamId: Long,
                        ignore: Boolean) {
        checkAccessible()
        deliveryService.updateTeamIgnore(deliveryId, teamId, ignore)
    }

    @DELETE
    @Path("/{deliveryId}/teams")
    fun clearTeamAdjustments(@PathParam("deliveryId") deliveryId: Long) {
        checkAccessible()
        // Removes every team adjustment of the delivery in one call.
        deliveryService.clearTeamAdjustments(deliveryId)
    }
}
