package com.almworks.structure.cortex.system

/**
 * Marks a class whose [MessageHandler] methods MessageBus.subscribeListener subscribes.
 */
@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class MessageAware
