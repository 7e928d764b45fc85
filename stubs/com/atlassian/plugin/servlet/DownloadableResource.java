// Stand-in for com.atlassian.plugin.servlet.DownloadableResource (a resource the plugin framework serves),
// written from the project's calls.
package com.atlassian.plugin.servlet;

public interface DownloadableResource {
}
