package com.almworks.structure.deliver.rest

import com.almworks.structure.cortex.domain.CfdMessageCode
import com.almworks.structure.cortex.domain.CfdMessageSeverity
import com.almworks.structure.cortex.domain.CfdStatus
import com.almworks.structure.cortex.simulate.SeriesType
import com.almworks.structure.deliver.rest.dto.cfdStatusToName
import com.almworks.structure.deliver.rest.dto.messageCodeToName
import com.almworks.structure.deliver.rest.dto.messageSeverityToName
import com.almworks.structure.deliver.rest.dto.seriesTypeToName
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

/** The names the front end reads in a forecast: each value has its own, fixed name. */
class WireNamesTest {
  @Test
  fun `forecast statuses, message severities, message codes and chart series go out under their fixed names`() {
    assertEquals(
      "ok incomplete failure insufficient-data invalid-source invalid-config ignored",
      CfdStatus.values().joinToString(" ", transform = ::cfdStatusToName)
    )
    assertEquals("info warn error", CfdMessageSeverity.values().joinToString(" ", transform = ::messageSeverityToName))
    assertEquals(
      "no-team-global-history no-team-history invalid-source invalid-config invalid-team insufficient-scope-stories " +
        "insufficient-team-stories no-team-throughput abnormal-work abnormal-team-throughput overloaded-epic " +
        "no-team-definitions insufficient-team-data prediction-overflow orphan-issues broken-stories",
      CfdMessageCode.values().joinToString(" ", transform = ::messageCodeToName)
    )
    assertEquals(
      "storyTodo storyInProgress storyDone bugTodo bugInProgress bugDone",
      SeriesType.values().joinToString(" ", transform = ::seriesTypeToName)
    )
  }
}
