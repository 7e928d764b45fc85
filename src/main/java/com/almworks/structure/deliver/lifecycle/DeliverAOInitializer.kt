/*
 * Connects Active Objects initialization for this plugin key to the shared base class; its
 * readiness check does nothing yet.
 */
package com.almworks.structure.deliver.lifecycle

import com.almworks.structure.commons.lifecycle.AOInitializerImplBase
import com.atlassian.activeobjects.external.ActiveObjects

class DeliverAOInitializer(private val activeObjects: ActiveObjects) : AOInitializerImplBase(PLUGIN_KEY) {

    override fun checkInitialized() {
        // nothing yet
    }
}
