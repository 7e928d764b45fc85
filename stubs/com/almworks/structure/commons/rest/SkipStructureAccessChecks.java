// Stand-in for com.almworks.structure.commons.rest.SkipStructureAccessChecks (the maker's shared library:
// marks a REST method open to users without access to structures), written from the project's calls.
package com.almworks.structure.commons.rest;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface SkipStructureAccessChecks {
}
