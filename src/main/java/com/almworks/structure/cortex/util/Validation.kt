/*
 * Reports invalid input as ValidationException. validator runs a block that records errors in a
 * ValidationContext and throws once with all of them. invalidProp builds, without throwing, an
 * exception whose one error holds the given path and message, with a fixed summary message and
 * localization key.
 */
package com.almworks.structure.cortex.util

import com.atlassian.jira.util.I18nHelper

internal const val PATH_SEPARATOR = "/"

/**
 * Factory method to create a valid auxiliary context of [ValidationException] creation. Runs [block] in a new
 * [ValidationContext] and throws [ValidationException] with all collected errors, if there are any.
 */
inline fun validator(i18nHelper: I18nHelper, block: ValidationContext.() -> Unit) {
    // The whole block runs first, so every error is reported in one exception instead of stopping
    // at the first failure.
    ValidationContext(i18nHelper)
        .apply(block)
        .apply { checkErrorsAndThrowException() }
}

/**
 * Creates [ValidationException] for a single invalid property.
 *
 * Method does not throw by itself so prepend with `throw` expression: `throw invalidProp(...)`
 */
fun invalidProp(path: String, message: String): ValidationException = ValidationException(
    errors = listOf(ValidationError(path, message)),
    message = "One or more input parameters didn't validate",
    messageLocKey = "sd.exception.validation.message"
)
