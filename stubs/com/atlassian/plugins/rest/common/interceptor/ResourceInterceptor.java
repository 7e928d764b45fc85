// Stand-in for com.atlassian.plugins.rest.common.interceptor.ResourceInterceptor (REST plugin: an interceptor
// around a resource method call), written from the project's calls.
package com.atlassian.plugins.rest.common.interceptor;

import java.lang.reflect.InvocationTargetException;

public interface ResourceInterceptor {
  void intercept(MethodInvocation invocation) throws IllegalAccessException, InvocationTargetException;
}
