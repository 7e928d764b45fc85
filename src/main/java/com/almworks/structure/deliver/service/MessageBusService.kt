/*
 * Wraps one MessageBus for publishing, subscribing and unsubscribing listeners, and drops every
 * subscriber when the component stops.
 */
package com.almworks.structure.deliver.service

import com.almworks.structure.commons.lifecycle.LifecycleAwareComponent
import com.almworks.structure.cortex.system.Message
import com.almworks.structure.cortex.system.MessageBus
import java.util.concurrent.Executor

public class MessageBusService : LifecycleAwareComponent() {

  /**
   * Runs each submitted task directly on the thread that submits it, with no queue or separate
   * thread.
   */
  private val currentThreadExecutor: Executor = Executor { it.run() }

  private val messageBus: MessageBus = MessageBus(currentThreadExecutor)

  public fun publish(message: Message) {
    messageBus.publish(message)
  }

  public fun subscribeListener(listener: Any) {
    messageBus.subscribeListener(listener)
  }

  public fun unsubscribeListener(listener: Any) {
    messageBus.unsubscribeListener(listener)
  }

  override fun startComponent() { }

  /**
   * After stop, no listener subscribed earlier remains on the bus until it subscribes again.
   */
  override fun stopComponent() {
    messageBus.unsubscribeAll()
  }
}
