/*
 * Builds a JSON error body from a CortexException. The type and HTTP status code come from the
 * exception, the title is looked up by the exception's simple class name, and the detail joins
 * messages from the whole cause chain. Only a ValidationException also fills data with its field
 * errors.
 */
package com.almworks.structure.deliver.rest.dto

import com.almworks.structure.cortex.system.CortexException
import com.almworks.structure.cortex.system.LocalizedArg
import com.almworks.structure.cortex.util.ValidationException
import com.atlassian.jira.util.I18nHelper
import org.codehaus.jackson.annotate.JsonProperty

data class RestProblem(
        @get:JsonProperty("type") val type: String,
        @get:JsonProperty("title") val title: String?,
        @get:JsonProperty("status") val status: Int?,
        @get:JsonProperty("detail") val detail: String?,
        @get:JsonProperty("instance") val instance: String?,
        @get:JsonProperty("data") val data: List<Any>?
) {
    companion object Factory {
        fun fromException(exception: CortexException, instance: String, i18n: I18nHelper): RestProblem =
                RestProblem(
                        exception.problemType,
                        i18n.getText("sd.exception.${exception.javaClass.simpleName}.title"),
                        exception.status.statusCode,
                        getDetails(exception, i18n),
                        instance,
                        getErrors(exception))

        /**
         * Walks the exception and each of its causes, one line per level. For example, a
         * CortexException wrapping an IOException yields two lines, the second being the
         * IOException's localized message.
         */
        private fun getDetails(exception: CortexException, i18n: I18nHelper): String {
            val str = StringBuilder()
            var ex: Throwable? = exception
            while (ex != null) {
                if (str.isNotEmpty()) str.append("\n")
                str.append(when (ex) {
                    is CortexException -> {
                        // With no localization key, the exception's own message is used.
                        // Otherwise, each LocalizedArg is translated before being passed as a
                        // format argument.
                        if (ex.messageLocKey.isNullOrEmpty()) {
                            ex.localizedMessage
                        } else {
                            val args = ex.messageLocArgs.map { arg ->
                                if (arg is LocalizedArg) i18n.getText(arg.locKey) else arg
                            }
                            i18n.getText(ex.messageLocKey, *args.toTypedArray())
                        }
                    }
                    else -> ex.localizedMessage
                })
                ex = ex.cause
            }
            return str.toString()
        }

        /**
         * Any exception type other than ValidationException yields null data.
         */
        private fun getErrors(exception: CortexException) : List<RestValidationError>? {
            return when (exception) {
                is ValidationException -> exception.errors.map { RestValidationError(it.path, it.message) }
                else -> null
            }
        }
    }
}
