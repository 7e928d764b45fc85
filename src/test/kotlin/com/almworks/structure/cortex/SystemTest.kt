/*
 * Checks the framework helpers. A message bus dispatches published messages to the annotated
 * handlers of MessageAware listeners, running immediate handlers at once and handing the others to
 * an executor. A table tracer collapses long tables, a local tracer nests inside withLocalTracer,
 * and CortexException is looked up along a cause chain. The bus gets an executor that only queues
 * tasks, so each check decides when deferred handlers run by calling runQueued.
 */
package com.almworks.structure.cortex

import com.almworks.structure.cortex.system.CortexException
import com.almworks.structure.cortex.system.Message
import com.almworks.structure.cortex.system.MessageAware
import com.almworks.structure.cortex.system.MessageBus
import com.almworks.structure.cortex.system.MessageHandler
import com.almworks.structure.cortex.system.columns
import com.almworks.structure.cortex.system.entityMissing
import com.almworks.structure.cortex.system.getCortexException
import com.almworks.structure.cortex.system.localTrace
import com.almworks.structure.cortex.system.row
import com.almworks.structure.cortex.system.trace
import com.almworks.structure.cortex.system.withLocalTracer
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

/**
 * A two-level message hierarchy shows that a handler for a class also receives its subclasses.
 */
open class BaseMessage : Message()
class SubMessage : BaseMessage()

@MessageAware
class Listener(private val name: String, private val log: MutableList<String>) {
  @MessageHandler(immediate = true)
  fun onBase(m: BaseMessage) {
    log += "$name:now:${m::class.simpleName}"
  }

  @MessageHandler
  fun onSub(m: SubMessage) {
    log += "$name:later"
  }
}

@MessageAware
class FailingListener {
  @MessageHandler(immediate = true)
  fun onBase(m: BaseMessage): Unit = throw IllegalStateException("handler fails")
}

/**
 * Has a handler method but no MessageAware mark, so subscribing it has no effect.
 */
class NotAware(private val log: MutableList<String>) {
  @MessageHandler(immediate = true)
  fun onBase(m: BaseMessage) {
    log += "not-aware"
  }
}

class SystemTest {
  private val log = mutableListOf<String>()
  private val queued = mutableListOf<Runnable>()
  /**
   * The executor only collects tasks, so no deferred handler runs until runQueued is called.
   */
  private val bus = MessageBus { queued += it }

  private fun runQueued() {
    // The list is copied and cleared before running, so a task that queues more work adds to a
    // fresh list instead of changing the one being iterated.
    val tasks = queued.toList()
    queued.clear()
    tasks.forEach(Runnable::run)
  }

  @Test
  fun `a handler gets its message class and subclasses, immediate ones at once and the rest on the executor`() {
    bus.subscribeListener(Listener("a", log))
    bus.publish(SubMessage())
    assertEquals(listOf("a:now:SubMessage"), log)
    // A SubMessage queues exactly one task, for onSub, while the immediate handler has already
    // run.
    assertEquals(1, queued.size)
    runQueued()
    assertEquals(listOf("a:now:SubMessage", "a:later"), log)

    log.clear()
    bus.publish(BaseMessage())
    assertEquals(listOf("a:now:BaseMessage"), log)
    // A plain BaseMessage matches no deferred handler, so nothing is queued.
    assertTrue(queued.isEmpty())
  }

  @Test
  fun `unsubscribing removes only that listener, a failing handler stops no other, unmarked classes are ignored`() {
    val a = Listener("a", log)
    bus.subscribeListener(FailingListener())
    bus.subscribeListener(a)
    bus.subscribeListener(Listener("b", log))
    bus.subscribeListener(NotAware(log))
    bus.publish(BaseMessage())
    // The failing listener was subscribed first, yet a and b still log, and the unmarked listener
    // never does.
    assertEquals(listOf("a:now:BaseMessage", "b:now:BaseMessage"), log)

    log.clear()
    bus.unsubscribeListener(a)
    bus.publish(SubMessage())
    runQueued()
    assertEquals(listOf("b:now:SubMessage", "b:later"), log)

    log.clear()
    bus.unsubscribeAll()
    bus.publish(SubMessage())
    // After unsubscribeAll, a publish neither runs a handler nor queues a task.
    assertTrue(log.isEmpty() && queued.isEmpty())
  }

  /**
   * Traces a one-column table of the row numbers 0 to rows−1 inside a fresh local tracer, and
   * returns the traced text split into lines.
   */
  private fun tableTrace(rows: Int, collapsible: Boolean): List<String> = withLocalTracer {
    trace {
      table((0 until rows).toList()) {
        header("n")
        options(rows, collapsible)
        body { _, r -> row { rowColumns(columns(r)) } }
      }
    }
    localTrace!!.lines()
  }

  /**
   * Picks out the number printed in each "| n |" row line, which skips the header and the skip
   * marker.
   */
  private fun shownRows(lines: List<String>) =
    lines.mapNotNull { Regex("""^\s*\| (\d+)\s*\|""").find(it)?.groupValues?.get(1)?.toInt() }

  @Test
  fun `a collapsible table over 11 rows keeps the first and last five and counts the skipped ones`() {
    val collapsed = tableTrace(20, true)
    assertEquals((0..4) + (15..19), shownRows(collapsed))
    // Twenty collapsed rows show rows 0–4 and 15–19, with a marker counting the ten rows in
    // between.
    assertEquals("... +10 rows skipped", collapsed[6].trim())
    assertEquals((0 until 20).toList(), shownRows(tableTrace(20, false)))
    // Eleven rows are not collapsed, so collapsing starts only above 11.
    assertEquals((0 until 11).toList(), shownRows(tableTrace(11, true)))
  }

  @Test
  fun `a local tracer nests, survives a throwing block and is gone after the outermost one`() {
    assertNull(localTrace)
    val outer = withLocalTracer {
      trace { logLine("outer-1") }
      // The inner tracer sees only its own line, and its text is discarded when it returns.
      assertEquals("inner", withLocalTracer { trace { logLine("inner") }; localTrace })
      // A block that throws still ends its tracer, so the outer one is active again for outer-2.
      assertThrows<IllegalStateException> { withLocalTracer<Unit> { throw IllegalStateException() } }
      trace { logLine("outer-2") }
      localTrace
    }
    // The outer trace joins its lines with newlines and holds nothing from the inner tracers.
    assertEquals("outer-1\nouter-2", outer)
    assertNull(localTrace)
  }

  @Test
  fun `getCortexException finds a CortexException down the cause chain`() {
    val missing = entityMissing("Team", 7)
    // The exception is found through two wrapping levels, and it is the same instance.
    assertSame(missing, RuntimeException(IllegalStateException(missing)).getCortexException())
    val outer = CortexException("outer", missing)
    // A CortexException that has a CortexException as its cause returns itself, not the cause.
    assertSame(outer, outer.getCortexException())
    assertNull(RuntimeException(IllegalStateException()).getCortexException())
    // Also callable on a null receiver, which yields null.
    assertNull(null.getCortexException())
  }
}
