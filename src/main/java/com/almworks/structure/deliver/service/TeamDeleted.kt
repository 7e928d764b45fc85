/*
 * Team event message raised for a deleted team, carrying that team.
 */
package com.almworks.structure.deliver.service

import com.almworks.structure.cortex.domain.Team

class TeamDeleted(team: Team): TeamEvent(team)
