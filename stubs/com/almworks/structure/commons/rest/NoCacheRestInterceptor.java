// Stand-in for com.almworks.structure.commons.rest.NoCacheRestInterceptor (the maker's shared library: marks
// every REST response as not to be cached), written from the project's calls.
package com.almworks.structure.commons.rest;

import com.atlassian.plugins.rest.common.interceptor.MethodInvocation;
import com.atlassian.plugins.rest.common.interceptor.ResourceInterceptor;
import java.lang.reflect.InvocationTargetException;
import javax.ws.rs.core.HttpHeaders;

public class NoCacheRestInterceptor implements ResourceInterceptor {
  @Override
  public void intercept(MethodInvocation invocation) throws IllegalAccessException, InvocationTargetException {
    invocation.invoke();
    invocation.getHttpContext().getResponse().getHttpHeaders().putSingle(HttpHeaders.CACHE_CONTROL, AbstractResource.NO_CACHE);
  }
}
