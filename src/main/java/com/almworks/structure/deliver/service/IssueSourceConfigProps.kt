/*
 * Describes where a delivery's issues come from, either a structure id or a JQL string, and checks
 * such input before use. The companion validator fetches Structure and Jira components from the
 * OSGi registry on each call and reports failure by throwing the result of invalidProp with the
 * field name and a message. The message is either localized or comes from the search service.
 * Returning normally means the props passed.
 */
package com.almworks.structure.deliver.service

import com.almworks.jira.structure.api.StructurePluginHelper
import com.almworks.jira.structure.api.auth.StructureAuth
import com.almworks.jira.structure.api.error.StructureException
import com.almworks.jira.structure.api.permissions.PermissionLevel
import com.almworks.jira.structure.api.structure.StructureManager
import com.almworks.jira.structure.api.util.JiraComponents
import com.almworks.structure.cortex.util.Validator
import com.almworks.structure.cortex.util.invalidProp
import com.atlassian.jira.jql.parser.JqlParseException
import com.atlassian.jira.util.I18nHelper

sealed class IssueSourceConfigProps {
    class Structure(val structureId: Long?) : IssueSourceConfigProps()

    class Jql(val jql: String?) : IssueSourceConfigProps()

    companion object PropsValidator : Validator<IssueSourceConfigProps> {
        /**
         * A structure id passes only if the current user can at least view that structure; a JQL
         * string passes only if it parses and the search service reports no errors for the current
         * user.
         */
        override fun validate(dto: IssueSourceConfigProps, i18nHelper: I18nHelper) {
            when (dto) {
                is Structure -> {
                    if (dto.structureId == null) {
                        throw invalidProp("structureId", i18nHelper.getText("sd.rest.validation.null"))
                    } else {
                        val structureManager = JiraComponents.getOSGiComponentInstanceOfType(StructureManager::class.java)
                        try {
                            structureManager!!.getStructure(dto.structureId, PermissionLevel.VIEW)
                        } catch (e: StructureException) {
                            throw invalidProp("structureId", i18nHelper.getText("sd.rest.validation.invalid-structure"))
                        }
                    }
                }
                is Jql -> {
                    // Blank strings are rejected like null, so "   " fails with the null message
                    // before any parsing.
                    if (dto.jql.isNullOrBlank()) {
                        throw invalidProp("jql", i18nHelper.getText("sd.rest.validation.null"))
                    } else {
                        val pluginHelper = JiraComponents.getOSGiComponentInstanceOfType(StructurePluginHelper::class.java)
                        try {
                            val query = pluginHelper!!.jqlQueryParser.parseQuery(dto.jql)
                            with(pluginHelper.searchService.validateQuery(StructureAuth.getUser(), query)) {
                                if (hasAnyErrors()) {
                                    // All search-service errors are joined into one message, one
                                    // error per line.
                                    throw invalidProp("jql", errorMessages.joinToString("\n") { it })
                                }
                            }
                        } catch (e: JqlParseException) {
                            // Parse failures get their own message, localized through the supplied
                            // I18nHelper.
                            val message = e.parseErrorMessage.getLocalizedErrorMessage(i18nHelper)
                            throw invalidProp("jql", message)
                        }
                    }
                }
            }
        }
    }
}
