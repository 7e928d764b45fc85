/*
 * Turns delivery-scope stories into per-team flow models and tests whether a flow series counts as
 * finished at an instant. Each story's timestamps become a path through story or bug series types,
 * which calculateTeamFlows feeds into one builder per team. isCompletedAt reads per-state values
 * aligned with a list of time points.
 */
package com.almworks.structure.cortex.simulate

import com.almworks.structure.cortex.domain.CfdDeliveryScope
import com.almworks.structure.cortex.domain.IssueState
import com.almworks.structure.cortex.domain.Story
import com.almworks.structure.cortex.domain.StoryType
import com.almworks.structure.cortex.domain.isCompleted
import com.almworks.structure.cortex.domain.isStarted
import java.time.Instant

/**
 * Bugs get their own series, and every other story type shares the STORY_* series.
 */
fun seriesType(storyType: StoryType, issueState: IssueState): SeriesType = when (storyType) {
    StoryType.BUG -> when (issueState) {
        IssueState.TODO -> SeriesType.BUG_TODO
        IssueState.IN_PROGRESS -> SeriesType.BUG_IN_PROGRESS
        IssueState.DONE -> SeriesType.BUG_DONE
    }
    else -> when (issueState) {
        IssueState.TODO -> SeriesType.STORY_TODO
        IssueState.IN_PROGRESS -> SeriesType.STORY_IN_PROGRESS
        IssueState.DONE -> SeriesType.STORY_DONE
    }
}

fun calculateTeamFlows(scope: CfdDeliveryScope, defaultTimePoint: Long): Map<Long, DiffFlowModel<SeriesType>> {
    val r = HashMap<Long, DiffFlowModelBuilder<SeriesType>>()
    scope.stories.forEach { story ->
        val builder = r.getOrPut(story.teamId) { DiffFlowModelBuilder() }
        builder.addOneItem(storyFlow(story, defaultTimePoint))
    }
    // Teams without stories share one empty builder, so each still gets an empty model.
    val emptyBuilder = DiffFlowModelBuilder<SeriesType>()
    scope.teams.forEach { team ->
        r.putIfAbsent(team, emptyBuilder)
    }
    return r.mapValues { (_, v) -> v.build() }
}

fun storyFlow(story: Story, defaultTimePoint: Long): List<Pair<SeriesType, Long>> {
    val data = ArrayList<Pair<SeriesType, Long>>()
    // A missing timestamp falls back to just before the next stage, or to the default time point
    val whenCompleted = if (story.state.isCompleted()) story.whenCompleted?.toEpochMilli() ?: defaultTimePoint else 0L
    val whenWorkStarted = if (story.state.isStarted()) story.whenWorkStarted?.toEpochMilli() ?: (if (whenCompleted > 0) whenCompleted - 1 else defaultTimePoint) else 0L
    val whenAppeared = story.whenAppeared?.toEpochMilli() ?: (if (whenWorkStarted > 0) whenWorkStarted - 1 else defaultTimePoint)
    
    if (whenCompleted > 0) {
        data.add(seriesType(story.type, IssueState.DONE) to whenCompleted)
    }
    if (whenAppeared > 0 && (whenAppeared < whenCompleted || whenCompleted <= 0)) {
        data.add(seriesType(story.type, IssueState.TODO) to whenAppeared)
    }
    if (whenWorkStarted > 0 && (whenWorkStarted > whenAppeared || whenAppeared <= 0) && (whenWorkStarted < whenCompleted || whenCompleted <= 0)) {
        data.add(seriesType(story.type, IssueState.IN_PROGRESS) to whenWorkStarted)
    }
    return data
}

fun isCompletedAt(flowSeries: FlowSeries<SeriesType>, now: Instant): Boolean {
    val totalPoints = flowSeries.timePoints.size
    if (totalPoints == 0) {
        return false
    }
    // idx is the first time point after now, and startingIndex is the last point at or before now,
    // or 0. Points [10,20,30] with now 25 give idx 2 and startingIndex 1.
    val idx = flowSeries.timePoints.indexOfFirst { it > now.toEpochMilli() }.let { if (it >= 0) it else totalPoints }
    val startingIndex = Math.max(0, idx - 1)
    
    // A missing series is read as all zeros.
    fun seriesOf(state: SeriesType) = flowSeries.series[state] ?: List(totalPoints) { 0 }
    
    val sTodo = seriesOf(SeriesType.STORY_TODO)
    val bTodo = seriesOf(SeriesType.BUG_TODO)
    val sInProgress = seriesOf(SeriesType.STORY_IN_PROGRESS)
    val bInProgress = seriesOf(SeriesType.BUG_IN_PROGRESS)
    val sDone = seriesOf(SeriesType.STORY_DONE)
    val bDone = seriesOf(SeriesType.BUG_DONE)
    
    val doneAmount = sDone[startingIndex] + bDone[startingIndex]
    var prevDone = doneAmount
    // From the starting point on, no to-do or in-progress items may appear and the done total must
    // never rise.
    for (i in startingIndex until totalPoints) {
        if (sTodo[i] + bTodo[i] <= 0 && sInProgress[i] + bInProgress[i] <= 0 && sDone[i] + bDone[i] <= prevDone) {
            prevDone = sDone[i] + bDone[i]
        } else {
            return false
        }
    }
    // Something is already done at the starting point.
    if (doneAmount > 0) {
        return true
    }

    // With nothing done, any earlier non-zero count still means completed; an entirely empty
    // history does not.
    for (i in 0 until startingIndex) {
        if (sTodo[i] + bTodo[i] > 0 || sInProgress[i] + bInProgress[i] > 0 || sDone[i] + bDone[i] > 0) {
            return true
        }
    }

    return false
}
