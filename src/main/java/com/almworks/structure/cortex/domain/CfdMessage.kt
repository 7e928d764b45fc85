/*
 * One diagnostic: severity, code, text, an optional team id and two optional string arguments.
 */
package com.almworks.structure.cortex.domain

class CfdMessage(
    val severity: CfdMessageSeverity,
    val code: CfdMessageCode,
    val message: String,
    val teamId: Long? = null,
    val arg1: String? = null,
    val arg2: String? = null
)
