/*
 * Declares the plugin key shared by the lifecycle, licensing and support-info classes.
 */
package com.almworks.structure.deliver.lifecycle

internal const val PLUGIN_KEY = "com.almworks.structure.deliver"
