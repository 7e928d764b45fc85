// Stand-in for com.atlassian.plugin.webresource.transformer.UrlReadingWebResourceTransformer (a web-resource
// transformer driven by URL parameters), written from the project's calls.
package com.atlassian.plugin.webresource.transformer;

public interface UrlReadingWebResourceTransformer {
}
