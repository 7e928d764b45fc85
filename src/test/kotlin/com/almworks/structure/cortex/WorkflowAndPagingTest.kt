/*
 * Checks the delivery workflow's status lookup by id, its one-step transition rule and ordering,
 * and list paging through getPage. Lookups outside ids 1 to 4 fail as not found. Pages are
 * numbered from 1, and a page past the end falls back to the last one.
 */
package com.almworks.structure.cortex

import com.almworks.structure.cortex.domain.DeliveryWorkflow
import com.almworks.structure.cortex.domain.DeliveryWorkflow.BACKLOG
import com.almworks.structure.cortex.domain.DeliveryWorkflow.DONE
import com.almworks.structure.cortex.domain.DeliveryWorkflow.IN_PROGRESS
import com.almworks.structure.cortex.domain.DeliveryWorkflow.PLANNING
import com.almworks.structure.cortex.system.MissingException
import com.almworks.structure.cortex.util.Paging
import com.almworks.structure.cortex.util.getPage
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import javax.ws.rs.core.Response

class WorkflowAndPagingTest {
  @Test
  fun `of gives the shared status for ids 1 to 4 and any other id is missing`() {
    assertEquals(listOf(BACKLOG, PLANNING, IN_PROGRESS, DONE), (1L..4L).map(DeliveryWorkflow::of))
    // An unknown id raises MissingException carrying HTTP 404.
    val ex = assertThrows<MissingException> { DeliveryWorkflow.of(5) }
    assertEquals(Response.Status.NOT_FOUND, ex.status)
  }

  @Test
  fun `a delivery moves one step at a time, either way`() {
    val all = listOf(BACKLOG, PLANNING, IN_PROGRESS, DONE)
    // Every pair is checked: moving to the same status or to an adjacent one is allowed, and
    // anything two or more steps away is refused.
    for (from in all) for (to in all) {
      val neighbour = Math.abs(all.indexOf(from) - all.indexOf(to)) <= 1
      assertEquals(!neighbour, from.couldNotTransferTo(to), "${from.name} -> ${to.name}")
    }
    // Enum order follows the workflow, from backlog to done.
    assertTrue(BACKLOG < PLANNING && IN_PROGRESS < DONE)
    assertFalse(DONE < IN_PROGRESS)
  }

  @Test
  fun `getPage gives the requested page, the last page past the end, and rejects page or size below 1`() {
    val twelve = (0 until 12).toList()
    fun page(items: List<Int>, no: Int, size: Int) = items.getPage(Paging(no, size, null, null))
    // Pages start at 1, so page 2 of size 5 holds items 5 to 9.
    assertEquals(listOf(5, 6, 7, 8, 9), page(twelve, 2, 5))
    // Page 9 lies past the end, so the last page, with the leftover 10 and 11, is returned.
    assertEquals(listOf(10, 11), page(twelve, 9, 5))
    assertThrows<IllegalArgumentException> { page(twelve, 0, 5) }
    assertThrows<IllegalArgumentException> { page(twelve, 1, 0) }
  }
}
