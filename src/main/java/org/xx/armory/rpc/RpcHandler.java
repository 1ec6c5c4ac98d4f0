package org.xx.armory.rpc;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xx.armory.bindings.BoundParamCollection;
import org.xx.armory.bindings.ParamAnnotation;
import org.xx.armory.bindings.RawContent;
import org.xx.armory.commons.AbstractLifeCycle;
import org.xx.armory.commons.BuilderUtils;
import org.xx.armory.commons.LifeCycle;
import org.xx.armory.commons.SysUtils;
import org.xx.armory.commons.Validators;
import org.xx.armory.config.ConfigurationManager;
import org.xx.armory.http.HttpUtils;
import org.xx.armory.rpc.routing.DeprecatedClassMethodException;
import org.xx.armory.rpc.routing.NoClassMethodException;
import org.xx.armory.rpc.routing.RouteData;
import org.xx.armory.rpc.routing.RouteTable;
import org.xx.armory.service.Invocation;
import org.xx.armory.service.ServiceContext;
import org.xx.armory.service.ServiceException;
import org.xx.armory.service.ServiceNotAccessibleException;
import org.xx.armory.service.ServiceNotFoundException;
import org.xx.armory.service.SystemService;
import org.xx.armory.service.TempFileObject;

/**
 * RPC handler.
 */
public final class RpcHandler extends AbstractLifeCycle implements LifeCycle {
  private final Logger logger = LoggerFactory.getLogger(RpcHandler.class);

  /**
   * Errors and unchecked exceptions are rethrown unchanged, so this only returns for checked
   * throwables, wrapped in IllegalStateException. Callers write "throw reduceThrowable(t)" so the
   * compiler sees the branch end.
   */
  private static RuntimeException reduceThrowable(Throwable t) {
    Validators.notNull(t, "t");
    if (t instanceof Error) {
      throw (Error) t;
    }
    if (t instanceof RuntimeException) {
      throw (RuntimeException) t;
    }
    return new IllegalStateException("unhandled exception", t);
  }

  /**
   * Default pool size is twice the processor count; setParallelism(0) restores the same default.
   */
  private int parallelism = Runtime.getRuntime().availableProcessors() * 2;

  private List<Decorator> decorators = null;
  private RouteTable routeTable = null;
  private ExecutorService executor = null;

  @Override
  public final void initialize() throws Exception {
    super.initialize();

    // Decorators keep configuration order, and createInvocation polls from the head, so the first
    // configured decorator runs outermost.
    var decorators = ConfigurationManager.getConfiguration().getService().getDecorators().stream().//
        map(s -> BuilderUtils.<Decorator>build(s.getClassName(), s.getFactoryName(), s.properties())). //
        collect(Collectors.toList());

    // initialize decorator
    for (var decorator : decorators) {
      // The decorator list and executor are stored only after every decorator has initialized, so
      // a failing decorator leaves both fields unset.
      decorator.initialize();
    }

    // save decorator
    this.decorators = decorators;
    // save executor
    this.executor = Executors.newWorkStealingPool(parallelism);
  }

  @Override
  public final void dispose() throws Exception {
    // shutdown executor
    this.executor.shutdown();
    // Running requests get 500 ms to finish before shutdownNow interrupts them.
    if (!this.executor.awaitTermination(500L, TimeUnit.MILLISECONDS)) {
      this.executor.shutdownNow();
    }

    // dispose decorator
    for (var decorator : this.decorators) {
      // Decorators are disposed only after the executor has been shut down.
      decorator.dispose();
    }
    super.dispose();
  }

  /**
   * Allowed only before initialize. Negative values are rejected, and 0 means twice the processor
   * count.
   */
  public RpcHandler setParallelism(int parallelism) {
    assertNotInitialized();
    Validators.greaterThanOrEqual(parallelism, "parallelism", 0);
    if (parallelism == 0) {
      parallelism = Runtime.getRuntime().availableProcessors() * 2;
    }
    this.parallelism = parallelism;
    return this;
  }

  public RpcHandler setRouteTable(RouteTable routeTable) {
    assertNotInitialized();
    this.routeTable = Validators.notNull(routeTable, "routeTable");
    return this;
  }

  public CompletableFuture<Void> handle(RpcRequest request, RpcResponse response, ServiceContext serviceContext) {
    assertInitialized();

    Validators.notNull(request, "request");
    Validators.notNull(response, "response");
    Validators.notNull(serviceContext, "serviceContext");

    var path = request.getPath();

    // Paths starting with "/!" are system calls. They are answered on the calling thread with no
    // route lookup and no decorators. An unknown one still gets a JSON string reply, not an error
    // status.
    if (path.startsWith("/!")) {
      Object result;
      if ("/!system-info".equals(path)) {
        result = new SystemService().info(serviceContext);
      } else if ("/!threads".equals(path)) {
        result = new SystemService().threads(serviceContext);
      } else {
        result = "unknown system call: " + path;
      }
      writeResult(request, response, result);
      return CompletableFuture.completedFuture(null);
    } else {
      // do asynchronous process
      return CompletableFuture.runAsync(() -> processRequest(request, response, serviceContext), executor).
          exceptionally(ex -> {
            writeException(request, response, ex);
            return null;
          });
    }
  }

  /**
   * Steps run in this order: match the route, record it in the context, create a new instance
   * through the public no-arg constructor, find the method, reject deprecated ones, bind
   * parameters, run the decorator chain and write the result.
   */
  private void processRequest(RpcRequest request, RpcResponse response, ServiceContext serviceContext) {
    Validators.notNull(request, "request");
    Validators.notNull(response, "response");
    Validators.notNull(serviceContext, "serviceContext");

    // match current request with route table
    var matchResult = matchResult(request);

    if (matchResult != null) {
      // route matched
      logger.info("matched route for: {} => {}", request, matchResult.getRoute());

      var className = matchResult.getRoute().getClassName();
      var methodName = matchResult.getRoute().getMethodName();
      var permissions = matchResult.getRoute().getPermissions();

      // put route data into service context
      serviceContext.put(ServiceContext.ROUTE_KEY, matchResult.getRoute());

      Class<?> clazz;
      Object obj;
      try {
        clazz = Class.forName(className);
        // get class constructor
        var constructor = clazz.getConstructor();
        if (constructor == null) {
          throw new NoClassMethodException(className, "<init>()");
        }
        // make constructor accessible
        constructor.setAccessible(true);
        // create class instance
        obj = constructor.newInstance();
      } catch (ReflectiveOperationException ex) {
        // Any reflection failure, such as a missing class, no public no-arg constructor or a
        // constructor that threw, is reported as a missing class method.
        throw new NoClassMethodException(className, methodName, ex);
      }

      var method = findMethod(clazz, methodName);
      if (method == null) {
        // no suitable method found among all public methods on class
        throw new NoClassMethodException(className, methodName);
      }
      if (method.getDeclaredAnnotation(Deprecated.class) != null) {
        // our method denies deprecated methods
        throw new DeprecatedClassMethodException(className, methodName);
      }

      // bind parameters onto method
      var params = bindParams(method, matchResult.getRouteData(), request, serviceContext);
      // The bound parameters are stored in the context before execution so decorators can read
      // them.
      serviceContext.put(ServiceContext.PARAMS_KEY, params);

      // create decorated invocation object and execute it
      Object result;
      try {
        result = createInvocation(request, response, obj, method, permissions).execute(params, serviceContext);
      } catch (Throwable ex) {
        // Errors and unchecked exceptions propagate as they are; checked ones reach writeException
        // as IllegalStateException and take its generic tagged branch.
        throw reduceThrowable(ex);
      }

      // write result
      writeResult(request, response, result);
    } else {
      // no route matched
      throw new ServiceNotFoundException("no matched route " + request);
    }
  }

  /**
   * A TempFileObject is sent as a file; every other result, including null, is written as JSON.
   */
  private void writeResult(RpcRequest request, RpcResponse response, Object result) {
    if (result instanceof TempFileObject) {
      // write file object
      RpcWriters.writeTempFileObject(response, (TempFileObject) result);
    } else {
      RpcWriters.writeJson(response, result);
    }
  }

  private void writeException(RpcRequest request, RpcResponse response, Throwable ex) {
    Validators.notNull(request, "request");
    Validators.notNull(response, "response");

    // Only one level of CompletionException or InvocationTargetException is removed before the
    // type checks.
    ex = unwrapException(Validators.notNull(ex, "ex"));
    if (ex instanceof ResponseException) {
      // rethrow response exception to the caller
      throw (ResponseException) ex;
    }
    if (ex instanceof IllegalArgumentException) {
      logger.error("illegal argument(s)", ex);
      response.badRequest();
    } else if (ex instanceof ServiceNotFoundException) {
      logger.error("cannot find service", ex);
      response.notFound();
    } else if (ex instanceof ServiceNotAccessibleException) {
      logger.error("cannot access service", ex);
      response.accessDenied();
    } else if (ex instanceof ServiceException) {
      logger.error("cannot execute service", ex);
      response.exception(ex);
    } else {
      // hashCode of request stands for reference of request and its input stream
      var requestIdentity = System.identityHashCode(request);
      // For example, identity hash 0x1a2b3c gives tag "$1a2b3c$". The same tag goes to the log and
      // to the response, linking a client error to its log entry without exposing the cause.
      var tag = "$" + Integer.toHexString(requestIdentity) + "$";
      logger.error("runtime exception at request " + tag, ex);
      response.exception(new IllegalStateException(tag));
    }
  }

  private Throwable unwrapException(Throwable t) {
    if (t == null) {
      return null;
    }

    if (t instanceof CompletionException) {
      return t.getCause();
    }
    if (t instanceof InvocationTargetException) {
      return t.getCause();
    }
    return t;
  }

  /**
   * Match current request with route table.
   *
   * @param request RPC request
   *
   * @return matched route data or <code>null</code> for none route table matches.
   */
  private RouteTable.MatchResult matchResult(RpcRequest request) {
    // A request with an UNKNOWN verb never matches, so it ends as ServiceNotFoundException and a
    // not-found response.
    if (request.getVerb() != RpcVerb.UNKNOWN) {
      return routeTable.find(request.getPath(), request.getVerb());
    }
    return null;
  }

  /**
   * The trimmed name is compared case-insensitively with all public methods, inherited ones
   * included. The first match wins, and getMethods has no defined order, so overloads or names
   * differing only in case are ambiguous.
   */
  private Method findMethod(Class<?> clazz, String methodName) {
    if (clazz != null) {
      methodName = Validators.notBlank(methodName, "methodName").trim();
      // try get method by method name declared on class
      for (var method : clazz.getMethods()) {
        if (methodName.equalsIgnoreCase(method.getName())) {
          return method;
        }
      }
    }
    return null;
  }

  /**
   * Bind parameters on specified method.
   * <p>
   * This method will detect {@link RawContent} annotation on specified method.
   *
   * @param moduleMethod target method
   * @param routeData    routing data
   * @param request      RPC request object
   * @param serviceContext service context
   *
   * @return bound parameter name-value pairs
   */
  private BoundParamCollection bindParams(Method moduleMethod, RouteData routeData, RpcRequest request,
      ServiceContext serviceContext) {
    // original parameter meta info
    var paramTypes = moduleMethod.getParameterTypes();
    var annotations = moduleMethod.getParameterAnnotations();

    // detect raw content annotation
    var rawContent = moduleMethod.getAnnotation(RawContent.class);
    // @RawContent on the method selects raw-body binding; otherwise values come from path, query
    // and form data.
    if (rawContent == null) {
      return bindFormParams(routeData, paramTypes, annotations, request, serviceContext);
    } else {
      return bindRawParams(routeData, paramTypes, annotations, request, serviceContext);
    }
  }

  /**
   * Bind parameters on specified method for common non-raw-content case.
   *
   * @param routeData  routing data
   * @param paramTypes parameter types
   * @param annotations parameter annotations
   * @param request    RPC request object
   * @param serviceContext service context
   *
   * @return bound parameter name-value pairs
   */
  private BoundParamCollection bindFormParams(RouteData routeData, Class<?>[] paramTypes, Annotation[][] annotations,
      RpcRequest request, ServiceContext serviceContext) {
    Validators.notNull(routeData, "routeData");
    Validators.notNull(paramTypes, "paramTypes");
    Validators.notNull(annotations, "annotations");
    Validators.notNull(request, "request");
    Validators.notNull(serviceContext, "serviceContext");

    var params = new BoundParamCollection();
    var formData = getFormData(routeData, request);
    for (var i = 0; i < paramTypes.length; i++) {
      // current parameter type
      var paramType = paramTypes[i];

      // check parameter which will be replaced by service context, if true, put it directly into result
      if (paramType.isAssignableFrom(ServiceContext.class)) {
        // isAssignableFrom also matches supertypes, so a parameter declared as Object receives the
        // service context too.
        params.put("__sctx__", serviceContext);
        continue;
      }

      // convert parameter
      var nv = bindParam(i, paramType, ParamAnnotation.of(annotations[i]), routeData, formData);
      params.put(nv.getKey(), nv.getValue());
    }
    return params;
  }

  /**
   * Bind parameters for raw content.
   *
   * @param routeData  routing data
   * @param paramTypes parameter types
   * @param annotations parameter annotations
   * @param request    RPC request object
   * @param serviceContext service context
   *
   * @return bound parameter name-value pairs
   */
  private BoundParamCollection bindRawParams(RouteData routeData, Class<?>[] paramTypes, Annotation[][] annotations,
      RpcRequest request, ServiceContext serviceContext) {
    Validators.notNull(routeData, "routeData");
    Validators.notNull(paramTypes, "paramTypes");
    Validators.notNull(annotations, "annotations");
    Validators.notNull(request, "request");
    Validators.notNull(serviceContext, "serviceContext");

    // read raw content out of request
    byte[] bytes;
    try {
      // The whole body is read into memory before any parameter is bound.
      bytes = SysUtils.read(request.getInputStream());
    } catch (IOException ex) {
      throw new UncheckedIOException("cannot read bytes from input stream", ex);
    }

    var params = new BoundParamCollection();
    var bound = false;
    for (var i = 0; i < paramTypes.length; i++) {
      // current parameter type
      var paramType = paramTypes[i];

      // check parameter which will be replaced by service context, if true, put it directly into result
      if (paramType.isAssignableFrom(ServiceContext.class)) {
        params.put("__sctx__", serviceContext);
      }
      // special parameter, raw content
      else if (paramType.equals(byte[].class) && !bound) {
        bound = true;
        params.put("__" + i + "__", bytes);
      } else {
        var nv = bindParam(i, paramType, ParamAnnotation.of(annotations[i]), routeData, Collections.emptyMap());
        params.put(nv.getKey(), nv.getValue());
      }
    }

    return params;
  }

  private Pair<String, Object> bindParam(int i, Class<?> paramType, ParamAnnotation annotation, RouteData routeData,
      Map<String, String> postFormData) {
    Validators.validIndex(i, "i");
    Validators.notNull(paramType, "paramType");
    Validators.notNull(annotation, "annotation");
    Validators.notNull(routeData, "routeData");
    Validators.notNull(postFormData, "postFormData");

    // name and value
    String name, value;
    // A parameter without a bindable annotation gets a positional key, e.g. "__2__" for index 2,
    // and an empty string converted to its type.
    if (annotation.isBindable()) {
      // parameter name
      name = annotation.getName();
      // parameter value
      value = getParamValue(annotation, routeData, postFormData);
    } else {
      // generate pseudo parameter name
      name = "__" + i + "__";
      // empty string for unknown parameter value
      value = "";
    }

    // do type conversion and return result
    return Pair.of(name, ParamConverters.convert(value, paramType));
  }

  private String getParamValue(ParamAnnotation annotation, RouteData routeData, Map<String, String> postFormData) {
    Validators.notNull(annotation, "annotation");
    Validators.notNull(routeData, "routeData");
    Validators.notNull(postFormData, "postFormData");

    // parameter value
    String value;

    // detect from path at first
    value = routeData.get(annotation.getName(), null);
    // not value from path, load from parsed form data
    if (value == null) {
      value = postFormData.get(annotation.getName());
    }
    if (value == null) {
      value = "";
    }

    // trim
    if (!annotation.isText()) {
      value = StringUtils.trimToEmpty(value);
    }

    return value;
  }

  private Map<String, String> getFormData(RouteData routeData, RpcRequest request) {
    Validators.notNull(routeData, "routeData");
    Validators.notNull(request, "request");

    // parameter could be in request body (post form), query string (url) or path data (parameter in path)
    Map<String, String> postFormData = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    // add parameters in URL
    try {
      postFormData.putAll(HttpUtils.decodeFormEncoded(request.getQueryString()));
    } catch (IOException ex) {
      // well, this is not an error, print a warning message and continue
      logger.warn("cannot read parameters from query string", ex);
    }
    // add parameters in form data
    switch (routeData.getRoute().getVerb()) {
      case PUT:
      case POST:
      case DELETE:
        // The body is parsed only for PUT, POST and DELETE with a content type containing
        // "form-urlencoded". A decode failure is only logged, and whatever the query string
        // supplied is kept.
        if (StringUtils.containsIgnoreCase(request.getContentType(), "form-urlencoded")) {
          try {
            postFormData.putAll(HttpUtils.decodeFormEncoded(request.getBody()));
          } catch (IOException ex) {
            // well, this is not an error, print a warning message and continue
            logger.warn("cannot read parameters from form data", ex);
          }
        }
        break;
      default:
        // do nothing
        break;
    }

    return postFormData;
  }

  /**
   * Create decorated invocation object.
   *
   * @param request     HTTP request
   * @param response    HTTP response
   * @param obj         handler object
   * @param method      handler method
   * @param permissions handler require permissions (no use yet)
   *
   * @return constructed invocation object
   */
  private Invocation createInvocation(RpcRequest request, RpcResponse response, Object obj, Method method,
      int[] permissions) {
    Validators.notNull(request, "request");
    Validators.notNull(response, "response");
    Validators.notNull(obj, "obj");
    Validators.notNull(method, "method");
    Validators.notNull(permissions, "permissions");

    // decoration stack
    var decorators = new ArrayDeque<>(this.decorators);
    // create decorated invocation object
    return new Invocation() {
      @Override
      public RpcRequest getRequest() {
        return request;
      }

      @Override
      public RpcResponse getResponse() {
        return response;
      }

      @Override
      public Object getObject() {
        return obj;
      }

      @Override
      public Method getMethod() {
        return method;
      }

      @Override
      public int[] getPermission() {
        return permissions;
      }

      @Override
      public Object execute(BoundParamCollection params, ServiceContext serviceContext) throws Throwable {
        // pop decoration from stack
        var decoration = decorators.poll();
        if (decoration != null) {
          // call decoration
          return decoration.execute(this, params, serviceContext);
        } else {
          // no more decoration, do main invoke
          try {
            // Arguments are passed by position from params.values(), so the collection's iteration
            // order must match the method's parameter order.
            return method.invoke(obj, params.values().toArray());
          } catch (InvocationTargetException ex) {
            // throw original exception
            throw ex.getTargetException();
          }
        }
      }
    };
  }

}
