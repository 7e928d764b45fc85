@file:JvmName("TeamServiceKt")

package com.almworks.structure.deliver.service

import com.almworks.structure.cortex.domain.IssueSourceConfig
import com.almworks.structure.cortex.domain.JqlIssueSourceConfig
import com.almworks.structure.cortex.domain.StructureIssueSourceConfig
import com.almworks.structure.cortex.domain.Team

internal const val TEAMS_CACHE_NAME = "deliver.RegisteredTeamIdsCache"

internal const val TEAMS_CACHE_EXPIRY_PROP_NAME = "structure.deliver.cache.TeamsCache.timeout"

/**
 * The only key ever used with teamsCache.
 */
internal const val ALL_TEAMS = "*"

val STRING_COMPARATOR_ASC: Comparator<String> = String.CASE_INSENSITIVE_ORDER

val STRING_COMPARATOR_DESC: Comparator<String> = STRING_COMPARATOR_ASC.reversed()

fun List<Team>.sorted(sortBy: String?, sortOrder: String?): List<Team> {
    // Any value starting with "desc" in any case, such as "DESC" or "descending", sorts
    // descending; null or anything else sorts ascending.
    val desc = sortOrder != null && sortOrder.startsWith("desc", ignoreCase = true)
    val comparator = if (desc) STRING_COMPARATOR_DESC else STRING_COMPARATOR_ASC
    when (sortBy) {
        "name" -> {
            return sortedWith { a, b ->
                comparator.compare(a.name, b.name)
            }
        }
    }
    // Any sortBy other than "name", including null, sorts by id, with a missing id treated as 0.
    return if (desc) sortedByDescending { it.id ?: 0L } else sortedBy { it.id ?: 0L }
}

fun newModel(props: IssueSourceConfigProps): IssueSourceConfig {
    // As an expression, this when must cover every IssueSourceConfigProps subtype to compile; the
    // `!!` calls rely on prior validation.
    return when (props) {
        is IssueSourceConfigProps.Structure -> {
            StructureIssueSourceConfig(props.structureId!!)
        }
        is IssueSourceConfigProps.Jql -> {
            JqlIssueSourceConfig(props.jql!!)
        }
    }
}
