/*
 * Issue progress stages, declared from not started to finished.
 */
package com.almworks.structure.cortex.domain

enum class IssueState {
    TODO, IN_PROGRESS, DONE
}
