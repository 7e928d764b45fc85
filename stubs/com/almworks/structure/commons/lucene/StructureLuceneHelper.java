// Stand-in for com.almworks.structure.commons.lucene.StructureLuceneHelper (the maker's shared library:
// access to Jira's issue index), written from the project's calls.
package com.almworks.structure.commons.lucene;

public class StructureLuceneHelper {
}
