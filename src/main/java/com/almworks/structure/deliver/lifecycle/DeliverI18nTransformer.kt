/*
 * Serves translated widget strings to web resources by passing both factory calls to a
 * WidgetI18nTransformer built over a cache limited to this plugin's keys. The cache is created
 * once per factory instance and lives as long as the factory does.
 */
package com.almworks.structure.deliver.lifecycle

import com.almworks.structure.commons.i18n.WidgetI18nTransformer
import com.atlassian.jira.security.JiraAuthenticationContext
import com.atlassian.jira.util.I18nHelper
import com.atlassian.plugin.webresource.WebResourceIntegration
import com.atlassian.plugin.webresource.transformer.TransformerParameters
import com.atlassian.plugin.webresource.transformer.TransformerUrlBuilder
import com.atlassian.plugin.webresource.transformer.UrlReadingWebResourceTransformer
import com.atlassian.plugin.webresource.transformer.WebResourceTransformerFactory

class DeliverI18nTransformer(authenticationContext: JiraAuthenticationContext,
                             beanFactory: I18nHelper.BeanFactory,
                             wrIntegration: WebResourceIntegration
) : WebResourceTransformerFactory {

    /**
     * Serves this plugin's keys regardless of the prefixes a request asks for.
     */
    private val cache: DeliverI18nCache = DeliverI18nCache(beanFactory)

    /**
     * Must be declared after the cache: property initializers run in declaration order, and the
     * delegate reads the cache field.
     */
    private val delegateTransformer = WidgetI18nTransformer(authenticationContext, cache, wrIntegration)

    override fun makeUrlBuilder(parameters: TransformerParameters?): TransformerUrlBuilder {
        return delegateTransformer.makeUrlBuilder(parameters)
    }

    override fun makeResourceTransformer(parameters: TransformerParameters?): UrlReadingWebResourceTransformer {
        return delegateTransformer.makeResourceTransformer(parameters)
    }
}
