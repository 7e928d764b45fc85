/*
 * Dispatches Message objects to annotated handler methods found by reflection. Listeners whose
 * class carries MessageAware have their MessageHandler methods registered, keyed by the handler's
 * parameter class. publish walks the message's class up its superclass chain and calls every
 * matching handler. Immediate handlers run on the publishing thread inside publish, and the others
 * are batched into one task on the given executor. Reflection failures are wrapped as
 * DispatchingException and logged, so one failing handler does not stop the rest.
 */
package com.almworks.structure.cortex.system

import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.Executor

import org.slf4j.LoggerFactory

class MessageBus(private val executor: Executor) {

    /**
     * Copy-on-write sets let publish iterate while other threads subscribe or unsubscribe, and
     * equal subscriptions (same immediate flag, target and method) are stored once.
     */
    private val subscriptions = ConcurrentHashMap<Class<*>, CopyOnWriteArraySet<Subscription>>()
    /**
     * Lazily filled cache of each class's hierarchy; entries are never removed, not even by
     * unsubscribeAll.
     */
    private val messageHierarchy = ConcurrentHashMap<Class<*>, Set<Class<*>>>()

    /**
     * A method that does not take exactly one Message-typed argument only produces a log line and
     * is not registered.
     */
    fun subscribe(target: Any, method: Method) {
        if (method.parameterCount != 1) {
            logger.error("Invalid handler method: method should take exactly one argument")
            return
        }
        val messageClass = method.parameterTypes[0]
        if (!Message::class.java.isAssignableFrom(messageClass)) {
            logger.error("Invalid handler method: method should take argument of type Message")
            return
        }

        val subscription = MethodSubscription(isImmediate(method), target, method)
        subscriptions.computeIfAbsent(messageClass) { CopyOnWriteArraySet() }.add(subscription)

        computeMessageHierarchy(messageClass)
    }

    fun subscribeListener(listener: Any) {
        val listenerClass = listener::class.java
        if (!isMessageAwareClass(listenerClass)) {
            return
        }
        // declaredMethods covers only methods declared on the runtime class itself, not inherited
        // ones, and synthetic methods are skipped.
        listenerClass.declaredMethods
            .filter(Companion::isMessageHandler)
            .forEach { subscribe(listener, it) }
    }

    fun unsubscribeListener(listener: Any) {
        val listenerClass = listener::class.java
        if (!isMessageAwareClass(listenerClass)) {
            return
        }

        // Matches by identity with the listener, and emptied sets stay in the map.
        subscriptions.forEach {
            it.value.removeIf { subscription -> subscription.isOwnedBy(listener) }
        }
    }

    fun unsubscribeAll() {
        subscriptions.clear()
    }

    fun publish(message: Message) {
        // For example, for class C extends P extends Message, handlers keyed on C, then P, then
        // Message run in that order; implemented interfaces are not visited.
        val hierarchy = computeMessageHierarchy(message::class.java)
        if (hierarchy.isEmpty()) {
            return
        }

        val asyncSubscriptions = ArrayList<Subscription>()

        hierarchy.forEach {
            subscriptions[it]?.forEach { subscription ->
                if (subscription.immediate) {
                    doInvoke(subscription, message)
                } else {
                    asyncSubscriptions.add(subscription)
                }
            }
        }

        if (asyncSubscriptions.isEmpty()) {
            return
        }

        // Runs only after every immediate handler has returned; the async handlers then run one
        // after another in this single task, in collection order.
        executor.execute {
            asyncSubscriptions.forEach { subscription ->
                doInvoke(subscription, message)
            }
        }
    }

    private fun doInvoke(subscription: Subscription, message: Message) {
        try {
            subscription.invoke(message)
        } catch (ex: DispatchingException) {
            logger.error("Message dispatch failed: \"$subscription\"", ex)
        }
    }

    // The message class followed by its superclasses, up to Message
    private fun computeMessageHierarchy(messageClass: Class<*>): Set<Class<*>> {
        // Stops at Message or at the first class without a superclass, so the set always holds at
        // least messageClass.
        return messageHierarchy.computeIfAbsent(messageClass) {
            val hierarchy = LinkedHashSet<Class<*>>()
            var parent: Class<*> = messageClass
            while (true) {
                hierarchy.add(parent)
                if (parent == Message::class.java || parent.superclass == null) {
                    break
                }
                parent = parent.superclass
            }
            hierarchy
        }
    }

    companion object {
        private val logger = LoggerFactory.getLogger(MessageBus::class.java)

        fun isMessageAwareClass(klass: Class<*>): Boolean = klass.isAnnotationPresent(MessageAware::class.java)

        fun isMessageHandler(method: Method): Boolean = !method.isSynthetic && method.isAnnotationPresent(MessageHandler::class.java)

        /**
         * A missing annotation gives false, which means executor dispatch.
         */
        fun isImmediate(method: Method): Boolean = method.getAnnotation(MessageHandler::class.java)?.immediate ?: false
    }

    interface Subscription {
        val immediate: Boolean
        @Throws(DispatchingException::class)
        fun invoke(message: Message)
        fun isOwnedBy(owner: Any): Boolean
    }

    private data class MethodSubscription(override val immediate: Boolean,
                                          private val target: Any, private val method: Method) : Subscription {

        override fun invoke(message: Message) {
            try {
                // Exceptions thrown by the handler arrive wrapped in InvocationTargetException,
                // and each reflective failure becomes a DispatchingException carrying the message
                // text.
                method.invoke(target, message)
            } catch (ex: IllegalArgumentException) {
                throw DispatchingException("Invalid target/argument: \"$message\"", "sd.exception.internal.message", arrayOf(), ex)
            } catch (ex: IllegalAccessException) {
                throw DispatchingException("Inaccessible: \"$message\"", "sd.exception.internal.message", arrayOf(), ex)
            } catch (ex: InvocationTargetException) {
                throw DispatchingException("Exception thrown: \"$message\"", "sd.exception.internal.message", arrayOf(), ex)
            }
        }

        /**
         * Identity check, unlike the data-class equality that the set uses.
         */
        override fun isOwnedBy(owner: Any) = owner === target

        override fun toString(): String {
            return method.toString()
        }
    }

}
