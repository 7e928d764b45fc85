package com.almworks.structure.cortex.simulate

import com.almworks.structure.cortex.system.Tracer
import com.almworks.structure.cortex.system.columns
import com.almworks.structure.cortex.system.row
import java.util.concurrent.TimeUnit

/**
 * Each interval is in seconds and is added to the running time, so after invoke it holds
 * start plus the total. For example, 3600 and 1800 advance it by 5,400,000 ms.
 */
internal class CompletionIntervalsSubsection(private val completionIntervals: List<Int>, private var time: Long) : (Tracer) -> Unit {
  override fun invoke(subsection: Tracer) {
    subsection.table(completionIntervals) {
      header("Delta", "Timestamp" )
      options(completionIntervals.size, true)
      body { _, value ->
        // The running timestamp advances even when the row itself is skipped
        time += TimeUnit.SECONDS.toMillis(value.toLong())
        row {
          rowColumns(columns( "+" + subsection.hours(value.toDouble()), subsection.timestamp(time)))
        }
      }
    }
  }
}
