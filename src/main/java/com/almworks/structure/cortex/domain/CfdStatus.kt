/*
 * Outcome categories for a CFD result, from OK to ignored or invalid input.
 */
package com.almworks.structure.cortex.domain

enum class CfdStatus {
    OK,
    INCOMPLETE,
    FAILURE,
    INSUFFICIENT_DATA,
    INVALID_SOURCE,
    INVALID_CONFIG,
    IGNORED
}
