/*
 * Provides Active Objects database access for this plugin by extending AOBasedDatabaseProviderBase
 * and supplying only the plugin key. All other behaviour comes from the base class.
 */
package com.almworks.structure.deliver.ao

import com.almworks.structure.commons.db.AOBasedDatabaseProviderBase
import com.almworks.structure.commons.db.AOLock
import com.almworks.structure.commons.lifecycle.AOInitializer
import com.almworks.structure.deliver.lifecycle.PLUGIN_KEY
import com.atlassian.activeobjects.external.ActiveObjects
import com.atlassian.plugin.PluginAccessor

class DeliverAODatabaseProvider(
    aoInitializer: AOInitializer,
    ao: ActiveObjects,
    aoLock: AOLock,
    pluginAccessor: PluginAccessor
) : AOBasedDatabaseProviderBase(aoInitializer, ao, aoLock, pluginAccessor) {

    override fun getPluginKey(): String = PLUGIN_KEY
}
