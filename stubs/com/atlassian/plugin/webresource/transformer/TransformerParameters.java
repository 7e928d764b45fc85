// Stand-in for com.atlassian.plugin.webresource.transformer.TransformerParameters (the parameters of a web-
// resource transformer), written from the project's calls.
package com.atlassian.plugin.webresource.transformer;

public interface TransformerParameters {
}
