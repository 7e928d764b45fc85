/*
 * Open base message holding a team, extended by specific team events.
 */
package com.almworks.structure.deliver.service

import com.almworks.structure.cortex.domain.Team
import com.almworks.structure.cortex.system.Message

open class TeamEvent(val team: Team) : Message()
