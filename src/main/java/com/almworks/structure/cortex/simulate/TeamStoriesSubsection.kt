/*
 * Wraps a story collection as a tracer callback that dumps those stories into whichever subsection
 * it is invoked with.
 */
package com.almworks.structure.cortex.simulate

import com.almworks.structure.cortex.domain.Story
import com.almworks.structure.cortex.system.Tracer

class TeamStoriesSubsection(private val stories: Collection<Story>) : (Tracer) -> Unit {
    override fun invoke(subsection: Tracer) {
        subsection.dumpStories(stories)
    }
}
