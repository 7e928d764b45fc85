/*
 * Series categories that split stories and bugs into to-do, in-progress and done.
 */
package com.almworks.structure.cortex.simulate

enum class SeriesType {
    STORY_TODO,
    STORY_IN_PROGRESS,
    STORY_DONE,
    BUG_TODO,
    BUG_IN_PROGRESS,
    BUG_DONE
}
