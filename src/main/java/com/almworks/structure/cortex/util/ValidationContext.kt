package com.almworks.structure.cortex.util

import com.atlassian.jira.util.I18nHelper
import java.util.ArrayDeque

/**
 * Helps to organize smart validation of complex input like serialised hierarchy or DTO structure using short -
 * contextual - syntax
 */
class ValidationContext(
    /**
     * Normally comes from [validator]
     */
    private val i18nHelper: I18nHelper
) {
    private val errors = mutableListOf<ValidationError>()

    /**
     * A stack of passed scopes, used to create a path to invalid property
     */
    private val scope = ArrayDeque<String>()

    /**
     * An empty stack yields "[undefined]", so errors added outside any scope still get a non-empty
     * path.
     */
    private val currentScope: String
        get() = if (scope.isNotEmpty()) scope.joinToString(PATH_SEPARATOR) else "[undefined]"

    fun openScope(name: String) {
        scope.addLast(name)
    }

    /**
     * Pops the most recent scope. Every call must pair with an earlier openScope, because popping
     * an empty ArrayDeque throws NoSuchElementException.
     */
    fun closeScope() {
        scope.removeLast()
    }

    fun addError(key: String) = errors.add(ValidationError(currentScope, i18nHelper.getText(key)))

    fun addError(key: String, arg1: Any) =
        errors.add(ValidationError(currentScope, i18nHelper.getText(key, arg1.toString())))

    fun addError(key: String, arg1: Any, arg2: Any) =
        errors.add(ValidationError(currentScope, i18nHelper.getText(key, arg1.toString(), arg2.toString())))

    /**
     * Nested paths are prefixed with the current scope. For example, scope "node" and nested path
     * "id" give "node/id".
     */
    fun addErrors(errors: List<ValidationError>) =
        this.errors.addAll(errors.map { ValidationError("$currentScope$PATH_SEPARATOR${it.path}", it.message) })

    /**
     * Check that passed validation errors empty, otherwise throw an exception with these errors and exit
     * validator.
     */
    fun checkErrorsAndThrowException() {
        // Errors are never cleared here, so a second call after a failure throws again with the
        // same list.
        if (!errors.isEmpty()) {
            throw ValidationException(
                errors,
                "One or more input parameters didn't validate",
                "sd.exception.validation.message"
            )
        }
    }

    /**
     * Runs [block] inside a scope named by [this], so errors added there get it in their path
     */
    inline fun String.validIf(block: ValidationContext.() -> Unit) {
        openScope(this)
        try {
            block()
        } finally {
            closeScope()
        }
    }

    fun isNotNull(value: Any?): Boolean {
        return if (value == null) {
            addError("sd.rest.validation.null")
            false
        } else {
            true
        }
    }

    /**
     * Invokes [block] only if [value] is not null and returns its result
     */
    inline fun <T> isNotNullAnd(value: T?, block: T.() -> Boolean): Boolean {
        return if (value == null) {
            addError("sd.rest.validation.null")
            false
        } else {
            // The block runs only for a non-null value, and its result becomes the result of
            // the whole check.
            value.block()
        }
    }

    fun isNotBlank(value: String?): Boolean {
        // Whitespace-only strings are reported with the same key as null.
        return if (value.isNullOrBlank()) {
            addError("sd.rest.validation.null")
            false
        } else {
            true
        }
    }

    inline fun isNotBlankAnd(value: String?, block: String.() -> Boolean): Boolean {
        return if (value.isNullOrBlank()) {
            addError("sd.rest.validation.null")
            false
        } else {
            value.block()
        }
    }

    fun shorterThan(value: String, maxLength: Int): Boolean {
        // Length equal to maxLength passes. For example, shorterThan("abc", 3) is true.
        return if (value.length > maxLength) {
            addError("sd.rest.validation.string-too-long", maxLength)
            false
        } else {
            true
        }
    }

    fun <T> isNotEmpty(value: Collection<T>?): Boolean {
        return if (value.isNullOrEmpty()) {
            addError("sd.rest.validation.null")
            false
        } else {
            true
        }
    }

    inline fun <T> isNotEmptyAnd(value: Collection<T>?, block: Collection<T>.() -> Boolean): Boolean {
        return if (value.isNullOrEmpty()) {
            addError("sd.rest.validation.null")
            false
        } else {
            value.block()
        }
    }

    fun <T> isValid(value: T, validator: Validator<T>): Boolean = try {
        // A nested failure is caught and its errors are re-rooted under the current scope, so the
        // outer validation keeps collecting instead of aborting.
        validator.validate(value, i18nHelper)
        true
    } catch (e: ValidationException) {
        addErrors(e.errors)
        false
    }

    fun notNegative(value: Double): Boolean {
        // -0.0 is not less than 0, so it passes.
        return if (value < 0) {
            addError("sd.rest.validation.positive")
            false
        } else {
            true
        }
    }

    fun notNegative(value: Int): Boolean {
        return if (value < 0) {
            addError("sd.rest.validation.positive")
            false
        } else {
            true
        }
    }

    fun notNegative(value: Long): Boolean {
        return if (value < 0) {
            addError("sd.rest.validation.positive")
            false
        } else {
            true
        }
    }

    fun greaterThan(value: Int, bound: Int): Boolean {
        // The bound itself fails: greaterThan(5, 5) is false.
        return if (value <= bound) {
            addError("sd.rest.validation.greater-than", bound)
            false
        } else {
            true
        }
    }

    fun greaterThan(value: Long, bound: Long): Boolean {
        return if (value <= bound) {
            addError("sd.rest.validation.greater-than", bound)
            false
        } else {
            true
        }
    }

    fun greaterThan(value: Double, bound: Double): Boolean {
        return if (value <= bound) {
            addError("sd.rest.validation.greater-than", bound)
            false
        } else {
            true
        }
    }

    fun lessThan(value: Int, bound: Int): Boolean {
        return if (value >= bound) {
            addError("sd.rest.validation.less-than", bound)
            false
        } else {
            true
        }
    }

    fun between(value: Int, low: Int, high: Int): Boolean {
        // Both bounds are inclusive: between(x, 1, 5) accepts 1 and 5.
        return if (value in low..high) {
            true
        } else {
            addError("sd.rest.validation.between", low, high)
            false
        }
    }

    fun between(value: Double, low: Double, high: Double): Boolean {
        // NaN makes both comparisons false, so it is accepted.
        return if (!(value < low) && !(value > high)) {
            true
        } else {
            addError("sd.rest.validation.between", low, high)
            false
        }
    }
}
