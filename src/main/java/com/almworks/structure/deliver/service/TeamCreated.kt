/*
 * Team event message raised for a created team, carrying that team.
 */
package com.almworks.structure.deliver.service

import com.almworks.structure.cortex.domain.Team

class TeamCreated(team: Team): TeamEvent(team)
