package com.almworks.structure.cortex.system

/**
 * Marks a one-argument method of a [MessageAware] class as a handler of that Message type. An
 * immediate handler runs on the publishing thread; any other runs on MessageBus's executor.
 */
@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class MessageHandler(val immediate: Boolean = false)
