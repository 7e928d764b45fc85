package com.almworks.structure.cortex.domain

/**
 * getDisplayText knows two subclasses; any other subclass gets null text.
 */
abstract class IssueSourceConfig
