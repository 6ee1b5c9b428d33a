/* Stand-in for the vendor SDK (not served by any registry): written from this project's callers. */
package com.vmware.vapi.bindings;

import com.vmware.vapi.bindings.client.InvocationConfig;
import com.vmware.vapi.bindings.client.RetryPolicy;
import com.vmware.vapi.core.ApiProvider;
import com.vmware.vapi.core.ExecutionContext;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Locale;

/**
 * Makes stubs of vAPI service interfaces that call through an ApiProvider. The service id is the
 * interface's name in lower case (com.vmware.cis.Session: com.vmware.cis.session), the operation
 * id the method's name. A trailing InvocationConfig is not input: its execution context is the
 * call's, else the stub configuration's security context is. A failed call goes to the
 * configuration's retry policy (as it is then), which may have it made again with another context.
 */
public class StubFactory {
   private final ApiProvider apiProvider;

   public StubFactory(ApiProvider apiProvider) {
      this.apiProvider = apiProvider;
   }

   public ApiProvider getApiProvider() { return apiProvider; }

   public <T extends Service> T createStub(Class<T> serviceClass) {
      return createStub(serviceClass, null);
   }

   public <T extends Service> T createStub(Class<T> serviceClass, StubConfiguration config) {
      String serviceId = serviceClass.getName().toLowerCase(Locale.ROOT);
      return serviceClass.cast(Proxy.newProxyInstance(serviceClass.getClassLoader(), new Class<?>[] { serviceClass },
            (proxy, method, args) -> {
               if (method.getDeclaringClass() != Object.class) {
                  return call(serviceId, method, args == null ? new Object[0] : args, config);
               }
               switch (method.getName()) {
               case "equals":
                  return proxy == args[0];
               case "hashCode":
                  return System.identityHashCode(proxy);
               default:
                  return "Stub of " + serviceId;
               }
            }));
   }

   private Object call(String serviceId, Method method, Object[] args, StubConfiguration config) {
      int count = args.length;
      ExecutionContext context = null;
      if (count > 0 && method.getParameterTypes()[count - 1] == InvocationConfig.class) {
         count--;
         context = args[count] == null ? null : ((InvocationConfig) args[count]).getExecutionContext();
      }
      if (context == null) {
         context = new ExecutionContext(config == null ? null : config.getSecurityContext());
      }
      Object[] input = Arrays.copyOf(args, count);
      for (int attempt = 0;; attempt++) {
         try {
            return apiProvider.invoke(serviceId, method.getName(), input, context);
         } catch (RuntimeException e) {
            RetryPolicy policy = config == null ? null : config.getRetryPolicy();
            ExecutionContext failed = context;
            RetryPolicy.RetrySpec retry = policy == null ? null : policy.onInvocationError(e, new RetryPolicy.RetryContext() {
               @Override public ExecutionContext getExecutionContext() { return failed; }
               @Override public String getServiceId() { return serviceId; }
               @Override public String getOperationId() { return method.getName(); }
               @Override public Object getInput() { return Arrays.toString(input); }
            }, attempt);
            if (retry == null) {
               throw e;
            }
            if (retry.getInvocationConfig() != null && retry.getInvocationConfig().getExecutionContext() != null) {
               context = retry.getInvocationConfig().getExecutionContext();
            }
         }
      }
   }
}
