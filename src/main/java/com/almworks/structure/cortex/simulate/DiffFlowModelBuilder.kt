/*
 * Collects per-state series of signed count changes keyed by time and freezes them into a
 * DiffFlowModel on build; events, item paths and other models all sum into the same lazily created
 * per-state builders.
 */
package com.almworks.structure.cortex.simulate

import java.util.HashMap

class DiffFlowModelBuilder<State> {
    private val series = HashMap<State, DiffSeriesBuilder>()

    fun build(): DiffFlowModel<State> = DiffFlowModel(series.mapValues { it.value.build() })

    fun addOneEvent(time: Long, vararg diffs: Pair<State, Int>) {
        diffs.forEach { (state, increment) ->
            seriesBuilder(state).add(time, increment)
        }
    }

    fun addOneItem(flow: List<Pair<State, Long>>) {
        // Sorting first makes input order irrelevant: [(B,10),(A,5)] gives A +1 at 5, then A -1
        // and B +1 at 10.
        flow.sortedBy { it.second }.fold(null as State?) { previousState, (nextState, timestamp) ->
            if (previousState != null) {
                seriesBuilder(previousState).add(timestamp, -1)
            }
            seriesBuilder(nextState).add(timestamp, 1)
            nextState
        }
    }

    fun addFlow(flow: DiffFlowModel<State>) {
        flow.series.forEach { state, seriesData -> seriesBuilder(state).merge(seriesData) }
    }

    private fun seriesBuilder(state: State): DiffSeriesBuilder = series.getOrPut(state) { DiffSeriesBuilder() }

    constructor()

    constructor(flow: DiffFlowModel<State>) {
        flow.series.forEach { (state, diff) ->
            series[state] = DiffSeriesBuilder(diff)
        }
    }
}
