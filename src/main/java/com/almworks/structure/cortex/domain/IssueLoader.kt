/*
 * Contract for producing an IssueSet of epics and stories.
 */
package com.almworks.structure.cortex.domain

interface IssueLoader {
    fun loadIssues(): IssueSet
}
