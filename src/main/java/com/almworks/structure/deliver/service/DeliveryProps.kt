package com.almworks.structure.deliver.service

import com.almworks.structure.cortex.util.ValidationContext
import com.almworks.structure.cortex.util.Validator
import com.atlassian.jira.util.I18nHelper

class DeliveryProps(
    val name: String?,
    val issueSource: IssueSourceConfigProps?,
    val cfdParams: CfdDeliveryParamsProps?,
    val leadKey: String?
) {
    /**
     * Checks all four fields and collects their errors, then throws once at the end.
     */
    companion object PropsValidator : Validator<DeliveryProps> {

        override fun validate(dto: DeliveryProps, i18nHelper: I18nHelper) {
            val context = ValidationContext(i18nHelper)
            context.openScope("name")
            // finally closes the scope even if nested validation throws, so later fields get their
            // own scope.
            try {
                // name is required: null or blank is an error, otherwise shorterThan checks it
                // against 190.
                dto.name.let {
                    if (null == it || it.isBlank()) {
                        context.addError("sd.rest.validation.null")
                    } else {
                        context.shorterThan(it, 190)
                    }
                }
            } finally {
                context.closeScope()
            }

            context.openScope("issueSource")
            try {
                dto.issueSource.let {
                    if (null == it) {
                        context.addError("sd.rest.validation.null")
                    } else {
                        context.isValid(it, IssueSourceConfigProps.PropsValidator)
                    }
                }
            } finally {
                context.closeScope()
            }

            context.openScope("cfdParams")
            try {
                dto.cfdParams.let {
                    if (null == it) {
                        context.addError("sd.rest.validation.null")
                    } else {
                        context.isValid(it, CfdDeliveryParamsProps.PropsValidator)
                    }
                }
            } finally {
                context.closeScope()
            }

            context.openScope("leadKey")
            try {
                // leadKey is optional, and only a present value gets the length check.
                dto.leadKey.let {
                    if (null != it) {
                        context.shorterThan(it, 190)
                    }
                }
            } finally {
                context.closeScope()
            }

            context.checkErrorsAndThrowException()
        }
    }
}
