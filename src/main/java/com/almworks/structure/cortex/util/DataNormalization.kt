/*
 * Aligns a story's appeared, started and completed dates with its state. normalizeDates fills what
 * is missing from the other dates and keeps them in order. isStoryConsistent tells whether the raw
 * dates already hold what the state needs.
 */
package com.almworks.structure.cortex.util

import com.almworks.structure.cortex.domain.IssueState
import java.time.Instant

/**
 * Missing dates are filled from the others, and appeared is never later than started. Example:
 * DONE with appeared=null, started=5, completed=3 gives (3, 3, 3).
 */
fun normalizeDates(appeared: Long?, workStarted: Long?, completed: Long?, state: IssueState, now: Instant): Triple<Long?, Long?, Long?> {
    // Never null: with no date at all, appeared is now.
    val normAppeared = appeared ?: workStarted ?: completed ?: now.toEpochMilli()
    return when (state) {
        IssueState.TODO -> Triple(normAppeared, null, null)
        IssueState.IN_PROGRESS -> {
            val normStarted = workStarted ?: appeared ?: completed
            Triple(if (normStarted == null) normAppeared else minOf(normAppeared, normStarted), normStarted, null)
        }
        IssueState.DONE -> {
            // For a done story, started is never filled, only clamped to completion: appeared 4,
            // started null, completed 9 gives (4, null, 9).
            val normCompleted = completed ?: workStarted ?: appeared
            val normStarted = workStarted
                    ?.let { if (normCompleted == null) it else minOf(it, normCompleted) }
            Triple(if (normStarted == null) normAppeared else minOf(normAppeared, normStarted), normStarted, normCompleted)
        }
    }
}

/**
 * Appeared is always required, plus the date that the state implies.
 */
fun isStoryConsistent(appeared: Long?, workStarted: Long?, completed: Long?, state: IssueState): Boolean = when (state) {
    IssueState.TODO -> appeared != null
    IssueState.IN_PROGRESS -> appeared != null && workStarted != null
    IssueState.DONE -> appeared != null && completed != null
}
