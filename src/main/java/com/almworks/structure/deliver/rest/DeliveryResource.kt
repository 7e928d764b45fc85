/*
 * Serves JSON REST endpoints under /deliveries to list, read, create, update and delete deliveries
 * and to change a delivery's status. Each handler first calls checkAccessible from
 * AbstractDeliverResource, then hands the work to DeliveryService. RestDelivery.Factory converts
 * the data both ways: toProps turns the incoming DTO into properties, and fromModel builds the
 * response from the model, the structure manager, i18n and the service's user cache. Requests pass
 * through NoCacheRestInterceptor and then CortexRestInterceptor. The class is marked
 * AnonymousAllowed, so the check at the top of each method is the only access gate shown here.
 */
package com.almworks.structure.deliver.rest

import com.almworks.jira.structure.api.StructurePluginHelper
import com.almworks.jira.structure.api.structure.StructureManager
import com.almworks.structure.commons.rest.NoCacheRestInterceptor
import com.almworks.structure.cortex.domain.DeliveryWorkflow
import com.almworks.structure.cortex.system.entityMissing
import com.almworks.structure.deliver.lifecycle.DeliverLicenseManager
import com.almworks.structure.deliver.rest.dto.RestDelivery
import com.almworks.structure.deliver.rest.interceptor.CortexRestInterceptor
import com.almworks.structure.deliver.service.DeliveryFilter
import com.almworks.structure.deliver.service.DeliveryService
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
import javax.ws.rs.core.MediaType

@Path("/deliveries")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
@AnonymousAllowed
@InterceptorChain(NoCacheRestInterceptor::class, CortexRestInterceptor::class)
class DeliveryResource(helper: StructurePluginHelper, licenseManager: DeliverLicenseManager,
                       private val structureManager: StructureManager, private val deliveryService: DeliveryService
) : AbstractDeliverResource(helper, licenseManager) {
    @GET
    fun getDeliveries(@QueryParam("status") status: Long?): List<RestDelivery> {
        // Reads pass checkLicense = true explicitly, while writes use checkAccessible's
        // default.
        checkAccessible(checkLicense = true)
        // A missing status query parameter gives DeliveryFilter a null workflow. A value such as
        // ?status=2 goes through DeliveryWorkflow.of(2) first.
        val filter = DeliveryFilter(status?.let { DeliveryWorkflow.of(status) })
        // Each model is converted on its own, and the list keeps the order the service returns.
        return deliveryService.getDeliveries(filter).map { delivery ->
            RestDelivery.Factory.fromModel(delivery, structureManager, myHelper.i18n, deliveryService.restUserCache)
        }
    }

    @GET
    @Path("/{id}")
    fun getDelivery(@PathParam("id") id: Long): RestDelivery {
        checkAccessible(checkLicense = true)
        val delivery = deliveryService.getDelivery(id)
        return RestDelivery.Factory.fromModel(delivery, structureManager, myHelper.i18n, deliveryService.restUserCache)
    }

    @POST
    fun createDelivery(restDelivery: RestDelivery): RestDelivery {
        checkAccessible()
        // Only the converted properties reach the service, never the DTO itself.
        val props = RestDelivery.Factory.toProps(restDelivery)
        val delivery = deliveryService.createDelivery(props)
        return RestDelivery.Factory.fromModel(delivery, structureManager, myHelper.i18n, deliveryService.restUserCache)
    }

    @PUT
    @Path("/{id}")
    fun updateDelivery(@PathParam("id") deliveryId: Long, restDelivery: RestDelivery): RestDelivery {
        checkAccessible()
        // The delivery being updated is chosen by the path id, not by anything inside the request
        // body.
        val props = RestDelivery.Factory.toProps(restDelivery)
        val delivery = deliveryService.updateDelivery(deliveryId, props)
        return RestDelivery.Factory.fromModel(delivery, structureManager, myHelper.i18n, deliveryService.restUserCache)
    }

    @DELETE
    @Path("/{id}")
    fun deleteDelivery(@PathParam("id") deliveryId: Long) {
        checkAccessible()
        // Because the method returns nothing, JAX-RS replies with 204 No Content on success.
        deliveryService.deleteDelivery(deliveryId)
    }

    @PUT
    @Path("/{id}/status")
    fun patchStatus(@PathParam("id") deliveryId: Long, to: Long?): RestDelivery {
        checkAccessible()
        // This runs after the access check, so callers without access get that failure before any
        // missing-status error. After this line `to` is smart-cast to non-null for changeStatus.
        to ?: throw entityMissing("WorkflowAO", to)
        val delivery = deliveryService.changeStatus(deliveryId, to)
        return RestDelivery.Factory.fromModel(delivery, structureManager, myHelper.i18n, deliveryService.restUserCache)
    }
}
