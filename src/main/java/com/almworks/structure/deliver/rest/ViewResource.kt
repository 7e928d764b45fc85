/*
 * Serves paginated JSON views of teams and deliveries under /views. Each endpoint calls
 * checkAccessible(false) and normalises the page number and page size into a Paging object. It
 * then asks the team or delivery service for one Page and returns the mapped items together with
 * the total item count and the paging actually used. Delivery views are always restricted to a
 * single workflow status id.
 */
package com.almworks.structure.deliver.rest

import com.almworks.jira.structure.api.StructurePluginHelper
import com.almworks.structure.commons.rest.NoCacheRestInterceptor
import com.almworks.structure.cortex.domain.DeliveryWorkflow
import com.almworks.structure.cortex.util.Page
import com.almworks.structure.cortex.util.Paging
import com.almworks.structure.deliver.lifecycle.DeliverLicenseManager
import com.almworks.structure.deliver.rest.dto.RestDeliveryViewItem
import com.almworks.structure.deliver.rest.dto.RestPaginationResponse
import com.almworks.structure.deliver.rest.dto.RestTeamViewItem
import com.almworks.structure.deliver.rest.interceptor.CortexRestInterceptor
import com.almworks.structure.deliver.service.DeliveryService
import com.almworks.structure.deliver.service.DeliveryViewItem
import com.almworks.structure.deliver.service.TeamService
import com.almworks.structure.deliver.service.TeamViewItem
import com.atlassian.plugins.rest.common.interceptor.InterceptorChain
import com.atlassian.plugins.rest.common.security.AnonymousAllowed
import javax.ws.rs.Consumes
import javax.ws.rs.GET
import javax.ws.rs.Path
import javax.ws.rs.Produces
import javax.ws.rs.QueryParam
import javax.ws.rs.core.MediaType

@Path("/views")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
@AnonymousAllowed
@InterceptorChain(NoCacheRestInterceptor::class, CortexRestInterceptor::class)
class ViewResource(
    helper: StructurePluginHelper,
    licenseManager: DeliverLicenseManager,
    private val teamService: TeamService,
    private val deliveryService: DeliveryService
    ) :
    AbstractDeliverResource(helper, licenseManager) {
  
  /**
   * Page size used when the pageSize parameter is missing or below 1.
   */
  private val defaultPageSize = 25

  @GET
  @Path("/teams")
  fun getTeamsView(
      @QueryParam("page") pageNo: Int?,
      @QueryParam("pageSize") pageSize: Int?,
      @QueryParam("sortBy") sortBy: String?,
      @QueryParam("sortOrder") sortOrder: String?,
      @QueryParam("name") nameFilter: String?
  ): RestPaginationResponse<RestTeamViewItem> {
    checkAccessible(false)
    // Pages are 1-based, and values below 1 fall back to defaults: page=0&pageSize=-5 gives page 1
    // of size 25, while page=3&pageSize=10 is kept as is. sortBy and sortOrder are passed through
    // unchanged.
    val paging = Paging(pageNo?.takeIf { it >= 1 } ?: 1, pageSize?.takeIf { it >= 1 } ?: defaultPageSize, sortBy, sortOrder)
    val page: Page<TeamViewItem> = teamService.getTeamViewItems(nameFilter, paging)
    // The response echoes the normalised page number and size rather than the raw query values, so
    // clients see which defaults were applied.
    return RestPaginationResponse(page.items.map { RestTeamViewItem.Factory.fromModel(it)}, page.totalItemCount, paging.pageNo, paging.pageSize)
  }
  
  /**
   * status is a workflow status id, and nameFilter is handed to the delivery service as given.
   */
  @GET
  @Path("/deliveries")
  fun getDeliveriesView(
      @QueryParam("page") pageNo: Int?,
      @QueryParam("pageSize") pageSize: Int?,
      @QueryParam("sortBy") sortBy: String?,
      @QueryParam("sortOrder") sortOrder: String?,
      @QueryParam("status") status: Long?,
      @QueryParam("name") nameFilter: String?
  ): RestPaginationResponse<RestDeliveryViewItem> {
    checkAccessible(false)
    // Same page normalisation as the team view, so both endpoints page identically.
    val paging = Paging(pageNo?.takeIf { it >= 1 } ?: 1, pageSize?.takeIf { it >= 1 } ?: defaultPageSize, sortBy, sortOrder)
    // Without a status filter, in-progress deliveries are shown
    val page: Page<DeliveryViewItem> = deliveryService.getDeliveryViewItems(status ?: DeliveryWorkflow.IN_PROGRESS.id!!, nameFilter, paging)
    // restUserCache is read for each item while the items are mapped.
    return RestPaginationResponse(page.items.map {RestDeliveryViewItem.Factory.fromModel(it, deliveryService.restUserCache)}, page.totalItemCount, paging.pageNo, paging.pageSize)
  }
}
