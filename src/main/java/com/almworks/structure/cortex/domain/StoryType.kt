/*
 * Tells stories apart from bugs among loaded work items.
 */
package com.almworks.structure.cortex.domain

enum class StoryType {
    STORY,
    BUG
}
