package com.almworks.structure.cortex.util

/**
 * getPage requires pageNo and pageSize to be at least 1; pageNo is one-based.
 */
class Paging(
  val pageNo: Int,
  val pageSize: Int,
  val sortBy: String?,
  val sortOrder: String?
)
