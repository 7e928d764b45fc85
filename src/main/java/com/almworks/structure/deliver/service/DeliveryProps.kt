/*
 * Holds the raw, nullable input for a delivery and checks it field by field through a companion
 * validator. The validator reports each problem under the field's name. The nested issue-source
 * and CFD props are checked by their own validators.
 */
package com.almworks.structure.deliver.service

import com.almworks.structure.cortex.util.Validator
import com.almworks.structure.cortex.util.validator
import com.atlassian.jira.util.I18nHelper

class DeliveryProps(
    val name: String?,
    val issueSource: IssueSourceConfigProps?,
    val cfdParams: CfdDeliveryParamsProps?,
    val leadKey: String?
) {
    companion object PropsValidator : Validator<DeliveryProps> {

        override fun validate(dto: DeliveryProps, i18nHelper: I18nHelper) = validator(i18nHelper) {
            "name".validIf {
                // The name must be non-blank and shorter than 190 characters.
                isNotBlankAnd(dto.name) { shorterThan(this, 190) }
            }

            "issueSource".validIf {
                // The issue source must be present and must also pass its own validator.
                isNotNullAnd(dto.issueSource) { isValid(this, IssueSourceConfigProps.PropsValidator) }
            }

            "cfdParams".validIf {
                isNotNullAnd(dto.cfdParams) { isValid(this, CfdDeliveryParamsProps.PropsValidator) }
            }

            "leadKey".validIf {
                // The lead key is optional; its length is checked only when one is given.
                dto.leadKey?.let { shorterThan(it, 190) }
            }
        }
    }
}
