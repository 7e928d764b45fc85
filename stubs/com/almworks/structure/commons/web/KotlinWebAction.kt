// Stand-in for com.almworks.structure.commons.web.KotlinWebAction (the maker's shared library: base of a
// page action written in Kotlin), written from the project's calls.
package com.almworks.structure.commons.web

abstract class KotlinWebAction {
    private val errorMessages = mutableListOf<String>()

    /**
     * The page's work; gives the name of the view to show.
     */
    protected abstract fun action(): String

    fun addErrorMessage(message: String) {
        errorMessages.add(message)
    }

    /**
     * The text of the key in the current user's language.
     */
    fun getText(key: String): String {
        throw UnsupportedOperationException("stand-in: not yet")
    }
}
