// Stand-in for com.almworks.structure.commons.lucene.StructureLuceneHelper (the maker's shared library:
// access to Jira's issue index), written from the project's calls. The stand-in readers read the issue link
// manager rather than an index, so it is only handed along.
package com.almworks.structure.commons.lucene;

public class StructureLuceneHelper {
}
