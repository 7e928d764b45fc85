/*
 * Serves JSON REST endpoints under /teams to list, read, create, update and delete teams. Every
 * handler runs checkAccessible, then calls TeamService, and converts data with RestTeam.Factory:
 * toProps on the way in and fromModel on the way out. fromModel here needs only the team model.
 * Requests go through the no-cache and Cortex interceptors, and anonymous access is allowed at the
 * annotation level.
 */
package com.almworks.structure.deliver.rest

import com.almworks.jira.structure.api.StructurePluginHelper
import com.almworks.structure.commons.rest.NoCacheRestInterceptor
import com.almworks.structure.deliver.lifecycle.DeliverLicenseManager
import com.almworks.structure.deliver.rest.dto.RestTeam
import com.almworks.structure.deliver.rest.interceptor.CortexRestInterceptor
import com.almworks.structure.deliver.service.TeamService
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
import javax.ws.rs.core.MediaType

@Path("/teams")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
@AnonymousAllowed
@InterceptorChain(NoCacheRestInterceptor::class, CortexRestInterceptor::class)
class TeamResource(helper: StructurePluginHelper, licenseManager: DeliverLicenseManager,
                   private val teamService: TeamService
) : AbstractDeliverResource(helper, licenseManager) {
    @GET
    fun getTeams(): List<RestTeam> {
        // Both read endpoints request the license check explicitly; the write endpoints rely on
        // checkAccessible's default.
        checkAccessible(checkLicense = true)
        // The list keeps the order TeamService returns, and each team is converted on its own.
        return teamService.getTeams().map { RestTeam.Factory.fromModel(it) }
    }

    @GET
    @Path("/{id}")
    fun getTeam(@PathParam("id") id: Long): RestTeam {
        checkAccessible(checkLicense = true)
        val team = teamService.getTeam(id)
        return RestTeam.Factory.fromModel(team)
    }

    @POST
    fun createTeam(restTeam: RestTeam): RestTeam {
        checkAccessible()
        val props = RestTeam.Factory.toProps(restTeam)
        val team = teamService.createTeam(props)
        return RestTeam.Factory.fromModel(team)
    }

    @PUT
    @Path("/{id}")
    fun updateTeam(@PathParam("id") teamId: Long, restTeam: RestTeam): RestTeam {
        checkAccessible()
        val props = RestTeam.Factory.toProps(restTeam)
        // The team to update is chosen by the path id; the body supplies only the new properties.
        val team = teamService.updateTeam(teamId, props)
        return RestTeam.Factory.fromModel(team)
    }

    @DELETE
    @Path("/{id}")
    fun deleteTeam(@PathParam("id") teamId: Long) {
        checkAccessible()
        // Because the method returns nothing, JAX-RS replies with 204 No Content on success.
        teamService.deleteTeam(teamId)
    }
}
