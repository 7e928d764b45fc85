/*
 * Data class holding a localization key; two instances are equal when their keys match.
 */
package com.almworks.structure.cortex.system

data class LocalizedArg(val locKey: String)
