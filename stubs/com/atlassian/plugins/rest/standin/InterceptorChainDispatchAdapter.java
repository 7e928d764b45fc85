// Stand-in for the REST plugin's running of @InterceptorChain (com.atlassian.plugins.rest.common.interceptor),
// written from its callers: a Jersey 1 ResourceMethodDispatchAdapter. For a resource method with an
// @InterceptorChain (the method's, else its class's), Jersey works out the argument values as usual; then the
// chain's interceptors (instances from the function given, by class) run in order around the call, each going on
// through MethodInvocation.invoke(); the last invoke() calls the method and sets the response from its result as
// Jersey would, so the interceptors see and may replace the response. Other methods are dispatched as Jersey does.
// Register the instance with the Jersey application's singletons.
package com.atlassian.plugins.rest.standin;

import com.atlassian.plugins.rest.common.interceptor.InterceptorChain;
import com.atlassian.plugins.rest.common.interceptor.MethodInvocation;
import com.atlassian.plugins.rest.common.interceptor.ResourceInterceptor;
import com.sun.jersey.api.JResponse;
import com.sun.jersey.api.container.MappableContainerException;
import com.sun.jersey.api.core.HttpContext;
import com.sun.jersey.api.model.AbstractResourceMethod;
import com.sun.jersey.core.spi.factory.ResponseBuilderImpl;
import com.sun.jersey.spi.container.JavaMethodInvoker;
import com.sun.jersey.spi.container.ResourceMethodCustomInvokerDispatchFactory;
import com.sun.jersey.spi.container.ResourceMethodDispatchAdapter;
import com.sun.jersey.spi.container.ResourceMethodDispatchProvider;
import com.sun.jersey.spi.dispatch.RequestDispatcher;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.function.Function;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.Provider;

@Provider
public class InterceptorChainDispatchAdapter implements ResourceMethodDispatchAdapter {
  /**
   * Ends Jersey's own dispatch once the chain has set the response.
   */
  private static final RuntimeException HANDLED = new RuntimeException("handled by the interceptor chain", null, false, false) {};

  private final Function<Class<?>, Object> myInterceptors;
  private final ThreadLocal<HttpContext> myContext = new ThreadLocal<>();

  @Context
  private ResourceMethodCustomInvokerDispatchFactory myDispatchFactory;

  /**
   * @param interceptors gives the interceptor instance of each class an @InterceptorChain names
   */
  public InterceptorChainDispatchAdapter(Function<Class<?>, Object> interceptors) {
    myInterceptors = interceptors;
  }

  @Override
  public ResourceMethodDispatchProvider adapt(ResourceMethodDispatchProvider provider) {
    return method -> {
      InterceptorChain chain = method.getAnnotation(InterceptorChain.class);
      // Only the method and its class are searched for a chain, where the REST plugin would also
      // take one declared on the package.
      if (chain == null) chain = method.getResource().getResourceClass().getAnnotation(InterceptorChain.class);
      if (chain == null) return provider.create(method);
      Class<? extends ResourceInterceptor>[] classes = chain.value();
      RequestDispatcher dispatcher = myDispatchFactory.getDispatcher(method, new ChainInvoker(method, classes));
      if (dispatcher == null) throw new IllegalStateException("Jersey has no dispatcher for " + method.getMethod());
      return (resource, context) -> {
        myContext.set(context);
        try {
          dispatcher.dispatch(resource, context);
        } catch (MappableContainerException e) {
          if (e.getCause() != HANDLED) throw e;
        } finally {
          myContext.remove();
        }
      };
    };
  }

  /**
   * Called by Jersey with the argument values; runs the chain, then ends Jersey's dispatch.
   */
  private final class ChainInvoker implements JavaMethodInvoker {
    private final AbstractResourceMethod myMethod;
    private final Class<? extends ResourceInterceptor>[] myClasses;

    ChainInvoker(AbstractResourceMethod method, Class<? extends ResourceInterceptor>[] classes) {
      myMethod = method;
      myClasses = classes;
    }

    @Override
    public Object invoke(Method method, Object resource, Object... parameters)
      throws InvocationTargetException, IllegalAccessException
    {
      ResourceInterceptor[] interceptors = new ResourceInterceptor[myClasses.length];
      for (int i = 0; i < interceptors.length; i++) {
        interceptors[i] = (ResourceInterceptor) myInterceptors.apply(myClasses[i]);
      }
      new Invocation(myMethod, myContext.get(), method, resource, parameters, interceptors).invoke();
      throw new InvocationTargetException(HANDLED);
    }
  }

  private static final class Invocation implements MethodInvocation {
    private final AbstractResourceMethod myMethod;
    private final HttpContext myContext;
    private final Method myJavaMethod;
    private final Object myResource;
    private final Object[] myParameters;
    private final ResourceInterceptor[] myInterceptors;
    private int myNext;

    Invocation(AbstractResourceMethod method, HttpContext context, Method javaMethod, Object resource,
      Object[] parameters, ResourceInterceptor[] interceptors)
    {
      myMethod = method;
      myContext = context;
      myJavaMethod = javaMethod;
      myResource = resource;
      myParameters = parameters;
      myInterceptors = interceptors;
    }

    @Override
    public AbstractResourceMethod getMethod() {
      return myMethod;
    }

    @Override
    public HttpContext getHttpContext() {
      return myContext;
    }

    @Override
    public Object[] getParameters() {
      return myParameters;
    }

    /**
     * The next interceptor; after the last, the method, its result becoming the response.
     */
    @Override
    public void invoke() throws IllegalAccessException, InvocationTargetException {
      if (myNext < myInterceptors.length) {
        myInterceptors[myNext++].intercept(this);
        return;
      }
      respond(myJavaMethod.invoke(myResource, myParameters));
    }

    /**
     * Sets the response as Jersey does for the method's result: a Response as it is, another value as the
     * 200 entity of the method's return type; void or null leave the response alone.
     */
    private void respond(Object result) {
      Response response;
      if (result instanceof Response) {
        response = (Response) result;
      } else if (result instanceof JResponse) {
        response = ((JResponse<?>) result).toResponse();
      } else if (result != null) {
        response = myJavaMethod.getReturnType() == Object.class ? Response.ok(result).build()
          : new ResponseBuilderImpl().entityWithType(result, myJavaMethod.getGenericReturnType()).status(200).build();
      } else {
        return;
      }
      myContext.getResponse().setResponse(response);
      if (myContext.getResponse().getEntity() != null) myContext.getResponse().setAnnotations(myMethod.getAnnotations());
    }
  }
}
