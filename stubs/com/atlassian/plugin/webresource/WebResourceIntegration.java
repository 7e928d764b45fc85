// Stand-in for com.atlassian.plugin.webresource.WebResourceIntegration (the web-resource manager's host
// integration), written from the project's calls.
package com.atlassian.plugin.webresource;

public interface WebResourceIntegration {
}
