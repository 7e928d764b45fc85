/*
 * Serves small JSON lookups under /ui: structures visible at the EDIT permission level, agile
 * boards, one board's filter JQL, and JQL validation. Every endpoint first calls checkAccessible
 * from the shared base resource, then reads from the structure manager, the GreenHopper
 * integration or the helper's JQL parser and search service. Results are mapped to small REST
 * DTOs.
 */
package com.almworks.structure.deliver.rest

import com.almworks.jira.structure.api.StructurePluginHelper
import com.almworks.jira.structure.api.auth.StructureAuth
import com.almworks.jira.structure.api.permissions.PermissionLevel
import com.almworks.jira.structure.api.structure.StructureManager
import com.almworks.structure.commons.agile.GreenHopperIntegration
import com.almworks.structure.commons.rest.NoCacheRestInterceptor
import com.almworks.structure.cortex.system.MissingException
import com.almworks.structure.deliver.lifecycle.DeliverLicenseManager
import com.almworks.structure.deliver.rest.dto.RestNamedEntity
import com.almworks.structure.deliver.rest.dto.RestValidationError
import com.almworks.structure.deliver.rest.interceptor.CortexRestInterceptor
import com.atlassian.jira.jql.parser.JqlParseException
import com.atlassian.plugins.rest.common.interceptor.InterceptorChain
import com.atlassian.plugins.rest.common.security.AnonymousAllowed
import javax.ws.rs.Consumes
import javax.ws.rs.GET
import javax.ws.rs.Path
import javax.ws.rs.PathParam
import javax.ws.rs.Produces
import javax.ws.rs.QueryParam
import javax.ws.rs.core.MediaType

@Path("/ui")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
@AnonymousAllowed
@InterceptorChain(NoCacheRestInterceptor::class, CortexRestInterceptor::class)
class UIResource(
    private val ghIntegration: GreenHopperIntegration,
    helper: StructurePluginHelper,
    licenseManager: DeliverLicenseManager,
    private val structureManager: StructureManager) :
  AbstractDeliverResource(helper, licenseManager) {

  @GET
  @Path("/structures")
  fun getStructures(@QueryParam("name") name: String?, @QueryParam("limit") limit: Int?): List<RestNamedEntity> {
    checkAccessible()
    var result = structureManager.getAllStructures(PermissionLevel.EDIT)
    // A null or blank name skips filtering. Otherwise matching is a case-insensitive substring
    // test applied before the limit, so the limit counts only matches: name "ab" with limit 2
    // returns the first two matching structures.
    if (!name.isNullOrBlank()) result = result.filter { it.name.contains(name, true) }
    if (limit != null) {
      // A limit of 0 yields an empty list, and a limit above the list size returns everything.
      result = result.take(limit)
    }
    return result.map(RestNamedEntity.Factory::fromModel)
  }

  @GET
  @Path("/query/validate")
  fun validate(@QueryParam("q") q: String): List<RestValidationError> {
    checkAccessible()
    // Parse failures come back as one error entry instead of an HTTP error, so an empty list means
    // the query both parsed and validated.
    return try {
      val query = myHelper.jqlQueryParser.parseQuery(q)
      // Validation runs as the current user, so fields or values that user cannot see can produce
      // errors.
      val errors = myHelper.searchService.validateQuery(StructureAuth.getUser(), query)
      errors.errorMessages.map { RestValidationError("jql", it) }
    } catch (e: JqlParseException) {
      val parseErrorMessage = e.parseErrorMessage
      // The parser's message is localized through the helper's i18n and reported against the same
      // "jql" field as validation errors.
      listOf(RestValidationError("jql", parseErrorMessage.getLocalizedErrorMessage(myHelper.i18n)))
    }
  }

  @GET
  @Path("/boards")
  fun getBoards(@QueryParam("name") name: String?, @QueryParam("limit") limit: Int?): List<RestNamedEntity> {
    checkAccessible()
    var result = ghIntegration.getRapidViews(myHelper.user)
    // Uses the same name-then-limit filtering as getStructures.
    if (!name.isNullOrBlank()) result = result.filter { it.name.contains(name, true) }
    if (limit != null) {
      result = result.take(limit)
    }
    return result.map(RestNamedEntity.Factory::fromModel)
  }
  
  @GET
  @Path("/boards/{id}/jql")
  fun getBoardJql(@PathParam("id") id: Long): RestNamedEntity {
    checkAccessible()
    val query = ghIntegration.getRapidViewFilterQuery(myHelper.user, id)
    // A missing filter query and a query without a query string both end in MissingException, with
    // the board id passed as the message argument.
    return query?.queryString?.let{RestNamedEntity(id, it)} 
      ?: throw MissingException("JQL for board (#$id) not found", "sd.exception.board-jql-missing.message", arrayOf(id))
  }
}
