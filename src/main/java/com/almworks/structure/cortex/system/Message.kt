/*
 * Open class with no members of its own; other types can extend it.
 */
package com.almworks.structure.cortex.system

open class Message
