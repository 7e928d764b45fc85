/*
 * Plain data holder of epic and story counts, with an optional list of story counts per to-do
 * epic.
 */
package com.almworks.structure.cortex.simulate

class TeamScopeModel(
    val totalExistingEpics: Int,
    val totalExistingStories: Int,
    val doneEpics: Int,
    val nonCompletedExistingStories: Int,
    val storiesInToDoEpics: List<Int>?
)
