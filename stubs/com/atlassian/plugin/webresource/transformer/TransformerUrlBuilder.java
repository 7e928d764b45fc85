// Stand-in for com.atlassian.plugin.webresource.transformer.TransformerUrlBuilder (a web-resource
// transformer's contribution to the resource URL), written from the project's calls.
package com.atlassian.plugin.webresource.transformer;

public interface TransformerUrlBuilder {
}
