/* Stand-in for the vendor SDK (not served by any registry): written from this project's callers. */
package com.vmware.vim.vmomi.client.http;

import com.vmware.vim.vmomi.client.ext.RequestContextProvider;
import com.vmware.vim.vmomi.client.ext.ResultInterceptor;
import com.vmware.vim.vmomi.core.RequestContext;

import java.util.concurrent.Executor;

/** Client settings: transport, executor of asynchronous calls, request context. */
public class HttpClientConfiguration {
   private HttpConfiguration httpConfiguration;
   private RequestContextProvider requestContextProvider;
   private Executor executor;
   private RequestContext requestContext;
   private ResultInterceptor resultInterceptor;

   public HttpConfiguration getHttpConfiguration() { return httpConfiguration; }
   public void setHttpConfiguration(HttpConfiguration httpConfiguration) { this.httpConfiguration = httpConfiguration; }
   public RequestContextProvider getRequestContextProvider() { return requestContextProvider; }
   public void setRequestContextProvider(RequestContextProvider provider) { this.requestContextProvider = provider; }
   public Executor getExecutor() { return executor; }
   public void setExecutor(Executor executor) { this.executor = executor; }
   public RequestContext getRequestContext() { return requestContext; }
   public void setRequestContext(RequestContext requestContext) { this.requestContext = requestContext; }
   public ResultInterceptor getResultInterceptor() { return resultInterceptor; }
   public void setResultInterceptor(ResultInterceptor interceptor) { this.resultInterceptor = interceptor; }

   public static class Factory {
      private Factory() {
      }

      public static HttpClientConfiguration newInstance() {
         return new HttpClientConfiguration();
      }
   }
}
