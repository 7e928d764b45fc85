/*
 * Abstract base for loader settings stored as entities with nullable IDs.
 */
package com.almworks.structure.cortex.domain

abstract class IssueLoaderProfile : Entity
