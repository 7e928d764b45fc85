// Stand-in for net.java.ao.schema.StringLength (Active Objects schema: the length of a text column), written
// from the project's calls.
package net.java.ao.schema;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface StringLength {
  int UNLIMITED = -1;

  int value();
}
