// Stand-in for com.almworks.structure.commons.web.KotlinWebAction (the maker's shared library: base of a
// page action written in Kotlin), written from the project's calls. The host runs execute(), which runs the
// action's work and gives the name of the view to show; the view reads the action's getters and its error
// messages. Texts come from the i18n helper of the registered JiraAuthenticationContext (the current user's
// language).
package com.almworks.structure.commons.web

import com.almworks.jira.structure.api.util.JiraComponents
import com.atlassian.jira.security.JiraAuthenticationContext

abstract class KotlinWebAction {
    private val errorMessages = mutableListOf<String>()

    /**
     * The page's work; gives the name of the view to show.
     */
    protected abstract fun action(): String

    /**
     * Runs the page's work; gives the name of the view to show.
     */
    fun execute(): String = action()

    fun addErrorMessage(message: String) {
        errorMessages.add(message)
    }

    fun getErrorMessages(): List<String> = errorMessages

    /**
     * The text of the key in the current user's language.
     */
    fun getText(key: String): String = i18n().getText(key)

    private fun i18n() = JiraComponents.getComponentOfType(JiraAuthenticationContext::class.java).i18nHelper
}
