/*
 * Three severity levels for messages, matching the info, warn and error helpers.
 */
package com.almworks.structure.cortex.domain

enum class CfdMessageSeverity {
    INFO,
    WARNING,
    ERROR
}
