/*
 * Narrows the shared widget translation cache to this plugin's message keys;
 * DeliverI18nTransformer uses it.
 */
package com.almworks.structure.deliver.lifecycle

import com.almworks.structure.commons.i18n.WidgetI18nCache
import com.atlassian.jira.util.I18nHelper
import com.atlassian.plugin.servlet.DownloadableResource
import java.util.Locale

/**
 * The single prefix handed to the base cache on every getTranslation call.
 */
private const val DELIVER_PREFIXES = "sd."

class DeliverI18nCache(beanFactory: I18nHelper.BeanFactory) : WidgetI18nCache(beanFactory) {
    // requested prefixes are ignored, only Deliver keys are served
    override fun getTranslation(prefixes: String, locale: Locale): DownloadableResource {
        return super.getTranslation(DELIVER_PREFIXES, locale)
    }
}
