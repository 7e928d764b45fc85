package com.almworks.structure.cortex.util

import com.atlassian.jira.util.I18nHelper

/**
 * Any [R] DTO class can contain companion object that implements [Validator] interface
 * and custom [ValidationContext.validIf] check for a particulary case.
 *
 * @see invalidProp
 */
interface Validator<R> {
    /**
     * Failures are signalled by throwing, not by a return value. The annotation exposes the
     * checked exception to Java callers.
     */
    @Throws(ValidationException::class)
    fun validate(dto: R, i18nHelper: I18nHelper)
}
