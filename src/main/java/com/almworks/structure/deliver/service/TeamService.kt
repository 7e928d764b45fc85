/*
 * Manages teams: reads them through a cache that holds one list, builds filtered, sorted and paged
 * view items paired with deliveries, and creates, updates and deletes teams. Each write checks
 * config permission, saves through the repository, drops the whole cache and then publishes an
 * event, so the next read reloads the list. The newModel and mergeModel helpers turn props into
 * domain models.
 */
package com.almworks.structure.deliver.service

import com.almworks.jira.structure.api.StructurePluginHelper
import com.almworks.jira.structure.api.lifecycle.CachingComponent
import com.almworks.jira.structure.api.structure.StructureManager
import com.almworks.structure.commons.platform.Cache
import com.almworks.structure.commons.platform.CommonCacheSettings
import com.almworks.structure.commons.platform.SyncToolsFactory
import com.almworks.structure.cortex.domain.Delivery
import com.almworks.structure.cortex.domain.DeliveryWorkflow
import com.almworks.structure.cortex.domain.IssueSourceConfig
import com.almworks.structure.cortex.domain.JqlIssueSourceConfig
import com.almworks.structure.cortex.domain.StructureIssueSourceConfig
import com.almworks.structure.cortex.domain.Team
import com.almworks.structure.cortex.domain.getDisplayText
import com.almworks.structure.cortex.system.MessageAware
import com.almworks.structure.cortex.util.Page
import com.almworks.structure.cortex.util.Paging
import com.almworks.structure.cortex.util.getPage
import com.almworks.structure.deliver.ao.TeamRepository
import com.atlassian.jira.user.ApplicationUser

@MessageAware
class TeamService(
    private val teamRepository: TeamRepository,
    private val deliveryService: DeliveryService,
    private val simulationService: SimulationService,
    private val structureManager: StructureManager,
    private val helper: StructurePluginHelper,
    private val messageBus: MessageBusService,
    private val permissionsService: PermissionsService,
    syncToolsFactory: SyncToolsFactory
) : CachingComponent {

    /**
     * Ignores the key and always returns the full team list, so only the ALL_TEAMS entry is ever
     * meaningful.
     */
    private inner class TeamsLoader : Cache.Loader<String, List<Team>> {
        override fun load(key: String): List<Team> {
            return teamRepository.list()
        }
    }

    private val teamsCache: Cache<String, List<Team>> = syncToolsFactory.getCache(
        TEAMS_CACHE_NAME,
        CommonCacheSettings.slowlyExpiring(TEAMS_CACHE_EXPIRY_PROP_NAME),
        TeamsLoader()
    )

    override fun clearCaches() {
        teamsCache.invalidateAll()
    }

    override fun clearUserCaches(user: ApplicationUser) {
    }

    /**
     * Builds an unsaved team with a null id; name and issue source must be set, or the !! throws
     * NullPointerException even when assertions are disabled.
     */
    private fun newModel(props: TeamProps): Team {
        assert(props.name != null)
        assert(props.issueSource != null)
        return Team(null, props.name!!, newModel(props.issueSource!!))
    }

    /**
     * Takes only the id from the stored model; name and issue source come wholly from props.
     */
    private fun mergeModel(props: TeamProps, model: Team): Team {
        assert(props.name != null)
        assert(props.issueSource != null)

        return Team(model.id, props.name!!, newModel(props.issueSource!!))
    }

    /**
     * Requires a saved team: a null id throws at the !!.
     */
    fun buildTeamViewItem(team: Team, deliveries: List<Delivery>): TeamViewItem {
        return TeamViewItem(
            team.id!!,
            team.name,
            team.issueSource,
            team.issueSource.getDisplayText(structureManager, helper.i18n),
            deliveries
        )
    }

    fun getTeamViewItems(nameFilter: String?, paging: Paging): Page<TeamViewItem> {
        var teams = teamsCache.get(ALL_TEAMS)
        // A null or blank filter keeps every team; otherwise it is a case-insensitive substring
        // match, e.g. "ops" matches "DevOps".
        if (!nameFilter.isNullOrBlank()) {
            teams = teams.filter { it.name.contains(nameFilter, ignoreCase = true) }
        }
        // Returning early skips the delivery lookup when nothing matches.
        if (teams.isEmpty()) {
            return Page(emptyList(), 0)
        }

        // Fetched once and reused for every team on the page; only planning and in-progress
        // deliveries are considered.
        val deliveries = deliveryService.getUserVisibleDeliveries(listOf(DeliveryWorkflow.PLANNING, DeliveryWorkflow.IN_PROGRESS))
        val teamViewItems = teams.sorted(paging.sortBy, paging.sortOrder)
            .getPage(paging)
            .map { team ->
                val teamId = team.id!!
                // keep only deliveries whose simulation has results for this team
                val teamDeliveries = deliveries.filter {
                    val cfdResult = simulationService.getDeliveryCfdOrNull(it)
                    cfdResult?.teamResults?.keys?.contains(teamId) == true
                }
                buildTeamViewItem(team, teamDeliveries)
            }
        // The total is the filtered count before paging, so callers can work out page numbers.
        return Page(teamViewItems, teams.size)
    }

    /**
     * Reads straight from the repository, bypassing teamsCache.
     */
    fun getTeams(): List<Team> {
        return teamRepository.list()
    }

    fun getTeam(id: Long): Team {
        return teamRepository.get(id)
    }

    fun createTeam(props: TeamProps): Team {
        permissionsService.checkManageConfigAllowed()
        TeamProps.PropsValidator.validate(props, helper.i18n)

        val team = newModel(props)
        // The cache is dropped only after the save so a reload sees the new team; the event goes
        // out last.
        teamRepository.save(team)
        teamsCache.invalidateAll()
        messageBus.publish(TeamCreated(team))
        return team
    }

    fun updateTeam(teamId: Long, props: TeamProps): Team {
        permissionsService.checkManageConfigAllowed()
        TeamProps.PropsValidator.validate(props, helper.i18n)

        // Loaded before saving so the event can carry both the old and new state.
        val originalTeam = getTeam(teamId)
        val team = mergeModel(props, originalTeam)
        teamRepository.save(team)
        teamsCache.invalidateAll()
        messageBus.publish(TeamUpdated(team, originalTeam))
        return team
    }

    fun deleteTeam(teamId: Long) {
        permissionsService.checkManageConfigAllowed()
        // Fetched before deletion so the event still has the team's data.
        val team = getTeam(teamId)
        teamRepository.delete(teamId)
        teamsCache.invalidateAll()
        messageBus.publish(TeamDeleted(team))
    }

}

internal const val TEAMS_CACHE_NAME = "deliver.RegisteredTeamIdsCache"

internal const val TEAMS_CACHE_EXPIRY_PROP_NAME = "structure.deliver.cache.TeamsCache.timeout"

internal const val ALL_TEAMS = "*"

val STRING_COMPARATOR_ASC: Comparator<String> = String.CASE_INSENSITIVE_ORDER

val STRING_COMPARATOR_DESC: Comparator<String> = STRING_COMPARATOR_ASC.reversed()

fun List<Team>.sorted(sortBy: String?, sortOrder: String?): List<Team> {
    // Any order starting with "desc" in any case, such as "DESC" or "descending", sorts
    // descending; null or anything else sorts ascending.
    val desc = sortOrder != null && sortOrder.startsWith("desc", ignoreCase = true)
    val comparator = if (desc) STRING_COMPARATOR_DESC else STRING_COMPARATOR_ASC
    // Only "name" has its own, case-insensitive ordering; any other or null sortBy falls through
    // to ordering by id.
    when (sortBy) {
        "name" -> {
            return sortedWith { a, b ->
                comparator.compare(a.name, b.name)
            }
        }
    }
    // Teams without an id sort as if their id were 0.
    return if (desc) sortedByDescending { it.id ?: 0L } else sortedBy { it.id ?: 0L }
}

/**
 * Maps each props variant to its config; the structure id or JQL must be non-null or the !!
 * throws.
 */
fun newModel(props: IssueSourceConfigProps): IssueSourceConfig {
    return when (props) {
        is IssueSourceConfigProps.Structure -> {
            StructureIssueSourceConfig(props.structureId!!)
        }
        is IssueSourceConfigProps.Jql -> {
            JqlIssueSourceConfig(props.jql!!)
        }
    }
}
