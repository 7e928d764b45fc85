/*
 * Team change event that also carries the team before the update.
 */
package com.almworks.structure.deliver.service

import com.almworks.structure.cortex.domain.Team

class TeamUpdated(
    team: Team,
    val originalTeam: Team
) : TeamEvent(team)
