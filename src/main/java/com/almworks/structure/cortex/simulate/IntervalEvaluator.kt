/*
 * Turns a team's stories into millisecond intervals: getIntervals sorts stories by completion
 * time, returns nothing for fewer than two stories, traces the training data, then hands the
 * sorted list to a subclass. Two strategies are provided, one measuring gaps between consecutive
 * completions and one measuring each story's span from work start to completion.
 */
package com.almworks.structure.cortex.simulate

import com.almworks.structure.cortex.domain.Story
import com.almworks.structure.cortex.system.trace

abstract class IntervalEvaluator {
  fun getIntervals(teamId: Long, stories: Collection<Story>): List<Long> {
    val sortedCompletedStories = stories.sortedBy { it.whenCompleted }
    // With fewer than two stories the result is empty, which also ensures the finish-date strategy
    // has at least one pair to subtract.
    if (sortedCompletedStories.size < 2) {
      trace { log("!!! team %s: not enough data, %d completed stories", teamId, sortedCompletedStories.size) }
      return emptyList()
    }
    trace { subsection("Training Data for team %s", teamId) { dumpStories(sortedCompletedStories) } }
    return computeIntervals(sortedCompletedStories)
  }

  /**
   * Computes duration intervals from [sortedStories], which are sorted by completion time.
  */
  protected abstract fun computeIntervals(sortedStories: List<Story>): List<Long>

  companion object {
    val FINISH_DATE_DIFF: IntervalEvaluator = object: IntervalEvaluator() {
      override fun computeIntervals(sortedStories: List<Story>): List<Long> {
        val intervals = mutableListOf<Long>()
        sortedStories.indices.drop(1).forEach { i ->
          assert(sortedStories[i].whenCompleted != null && sortedStories[i - 1].whenCompleted != null)
          // Each interval is the gap from the previous completion, e.g. completions at 1000 and
          // 4000 ms give 3000, so n stories yield n-1 intervals.
          val curMillis = sortedStories[i].whenCompleted?.toEpochMilli() ?: 0L
          val prevMillis = sortedStories[i - 1].whenCompleted?.toEpochMilli() ?: 0L
          intervals += curMillis - prevMillis
        }
        return intervals
      }
    }

    val WIP_TO_DONE: IntervalEvaluator = object: IntervalEvaluator() {
      override fun computeIntervals(sortedStories: List<Story>): List<Long> {
        var invalidStoriesCount = 0
        // Stories missing either date are counted and dropped, so the result can be shorter than
        // the input.
        val intervals = sortedStories.mapNotNull {
          if (it.whenWorkStarted != null && it.whenCompleted != null) {
            it.whenCompleted.toEpochMilli() - it.whenWorkStarted.toEpochMilli()
          } else {
            invalidStoriesCount++
            null
          }
        }
        if (invalidStoriesCount > 0) {
          trace { log("!!! %d stories without start/end date skipped", invalidStoriesCount) }
        }
        return intervals
      }
    }
  }
}
