// Stand-in for com.atlassian.plugins.rest.common.interceptor.MethodInvocation (REST plugin: one call of a
// Jersey resource method, as an interceptor sees it), written from the project's calls.
package com.atlassian.plugins.rest.common.interceptor;

import com.sun.jersey.api.core.HttpContext;
import com.sun.jersey.api.model.AbstractResourceMethod;
import java.lang.reflect.InvocationTargetException;

public interface MethodInvocation {
  AbstractResourceMethod getMethod();

  HttpContext getHttpContext();

  Object[] getParameters();

  void invoke() throws IllegalAccessException, InvocationTargetException;
}
