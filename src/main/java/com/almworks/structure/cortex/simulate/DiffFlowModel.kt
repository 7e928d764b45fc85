/*
 * Keeps a diff series per state and finds the latest time point; lastPoint is null if every series
 * lacks one.
 */
package com.almworks.structure.cortex.simulate

class DiffFlowModel<State>(val series: Map<State, ImmutableDiffSeries>) {
  val lastPoint: Long?
    get() = series.asSequence().mapNotNull { it.value.lastTimePoint }.maxOrNull()
}

fun <State : Any> DiffFlowModel<State>.toFlowSeries(): FlowSeries<State> = toFlowSeries(this)
