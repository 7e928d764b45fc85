/*
 * Binds the shared plugin lifecycle controller to this plugin's key and adds no behaviour of its
 * own.
 */
package com.almworks.structure.deliver.lifecycle

import com.almworks.structure.commons.lifecycle.PluginLifecycleController
import com.atlassian.plugin.PluginAccessor

class DeliverAppLifecycle(pluginAccessor: PluginAccessor) : PluginLifecycleController(pluginAccessor, PLUGIN_KEY)
