/*
 * Turns per-state diff series, each a map from time point to change in count, into FlowSeries
 * running totals. joinFlows merges models through DiffFlowModelBuilder; toFlowSeries samples every
 * state at the union of all time points.
 */
package com.almworks.structure.cortex.simulate

import java.util.Collections

fun <State : Any> emptyFlow(): DiffFlowModel<State> {
    return DiffFlowModel(Collections.emptyMap())
}

fun <State : Any> joinFlows(flows: Collection<DiffFlowModel<State>>): DiffFlowModel<State> {
    // An empty input skips the builder and returns a model with no states.
    if (flows.isEmpty()) return emptyFlow()
    return with(DiffFlowModelBuilder<State>()) {
        flows.forEach(::addFlow)
        build()
    }
}

fun <State : Any> toFlowSeries(diffModel: DiffFlowModel<State>): FlowSeries<State> {
    val states = diffModel.series.keys.toList()

    // The merge below relies on each state's entries iterating in ascending time order.
    val iterators = states.map { diffModel.series.getValue(it).data.entries.iterator() }
    val nextEntry: (Int) -> Map.Entry<Long, Int>? = { index ->
        if (iterators[index].hasNext()) iterators[index].next() else null
    }
    val pendingEntries: MutableList<Map.Entry<Long, Int>?> = iterators.indices.map(nextEntry).toMutableList()
    val lastValues = iterators.indices.map{ 0 }.toMutableList()

    // This is only a capacity hint, because a time point shared by several states is stored once.
    val flowSize = diffModel.series.values.sumBy { it.data.size }
    val timePoints = ArrayList<Long>(flowSize)
    val stateValues = iterators.indices.associate { Pair(states[it], ArrayList<Int>()) }.values.toList()

    // Merge the per-state diff series by ascending time point, accumulating running totals
    while(true) {
        val nextTimePoint = pendingEntries.indices.mapNotNull {
            pendingEntries[it]?.key
        }.minOrNull() ?: break

        timePoints.add(nextTimePoint)
        pendingEntries.indices.forEach { i ->
            val pendingEntry = pendingEntries[i]
            if (pendingEntry != null && pendingEntry.key == nextTimePoint) {
                lastValues[i] += pendingEntry.value
                pendingEntries[i] = nextEntry(i)
            }
            // Every state gets a value at each merged time point, so all lists match timePoints in
            // length. For example, A {1:+2, 3:-1} and B {2:+1} give times [1,2,3], A [2,2,1] and B
            // [0,1,1].
            stateValues[i].add(lastValues[i])
        }
    }

    val timeSeries = states.indices.associate { Pair(states[it], stateValues[it]) }
    return FlowSeries(timePoints, timeSeries)
}
