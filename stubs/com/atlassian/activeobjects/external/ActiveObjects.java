// Stand-in for com.atlassian.activeobjects.external.ActiveObjects (the host's Active Objects entity store),
// written from the project's calls.
package com.atlassian.activeobjects.external;

public interface ActiveObjects {
}
