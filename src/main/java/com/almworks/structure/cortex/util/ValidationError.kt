package com.almworks.structure.cortex.util

/**
 * Represents on particulary problem to access property during validation process
 *
 * @param path path to property: `/nodes/123/children/456/node/id`
 * @param message human readable explanation with optional help of [I18nHelper]
 */
data class ValidationError(
    val path: String,
    val message: String
)
