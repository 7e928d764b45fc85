// Stand-in for com.atlassian.plugins.rest.common.interceptor.InterceptorChain (REST plugin: the interceptors
// run around a resource's methods, in order), written from the project's calls.
package com.atlassian.plugins.rest.common.interceptor;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The REST plugin also accepts this annotation on a package.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD})
public @interface InterceptorChain {
  Class<? extends ResourceInterceptor>[] value();
}
