// Stand-in for com.almworks.structure.commons.rest.AdminRequired (the maker's shared library: marks a REST
// method for Jira administrators only), written from the project's calls.
package com.almworks.structure.commons.rest;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface AdminRequired {
}
