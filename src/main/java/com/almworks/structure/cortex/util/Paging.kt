/*
 * Slices a list into a 1-based page of fixed size, sending requests past the end to the last page.
 */
package com.almworks.structure.cortex.util

class Paging(
  val pageNo: Int,
  val pageSize: Int,
  val sortBy: String?,
  val sortOrder: String?
)

fun <T> List<T>.getPage(paging: Paging): List<T> {
  require(paging.pageNo >= 1) { "Page number must greater than 0" }
  require(paging.pageSize >= 1) { "Rows number per page must be greater than 0" }

  val startAt: Int
  val endAt: Int
  if (size < paging.pageNo * paging.pageSize) {
    // requested page is beyond the list: return the last page
    startAt = (this.lastIndex / paging.pageSize) * paging.pageSize
    endAt = this.size
  } else {
    startAt = (paging.pageNo - 1) * paging.pageSize
    endAt = minOf(startAt + paging.pageSize, this.size)
  }

  return this.subList(startAt, endAt)
}
