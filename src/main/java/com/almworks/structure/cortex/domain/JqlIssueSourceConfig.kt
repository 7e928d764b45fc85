/*
 * Issue source defined by a JQL query string.
 */
package com.almworks.structure.cortex.domain

class JqlIssueSourceConfig(val jql: String) : IssueSourceConfig()
