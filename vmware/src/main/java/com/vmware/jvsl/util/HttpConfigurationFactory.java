/*
 * Builds HTTP settings for the vmomi client from the process-wide DefaultConfiguration: enabled
 * SSL protocols, request timeout and socket connect timeout. The interface's no-argument default
 * delegates to the static Factory, while implementations supply the variant that trusts the given
 * thumbprint for the given host. The
 * Factory also wraps such settings in a client configuration together with a request context
 * provider.
 */
package com.vmware.jvsl.util;

import com.vmware.vim.vmomi.client.ext.RequestContextProvider;
import com.vmware.vim.vmomi.client.http.HttpClientConfiguration;
import com.vmware.vim.vmomi.client.http.HttpConfiguration;

public interface HttpConfigurationFactory {
   default HttpConfiguration createHttpConfiguration() {
      return Factory.createHttpConfiguration();
   }

   HttpConfiguration createHttpConfiguration(String host, String thumbprint);

   public static class Factory {

      /**
       * Creates {@link HttpConfiguration}. Client program is expected to configure Authentication via
       * {@link HttpConfiguration#setRequestDecorators(Iterable)}
       */
      public static HttpConfiguration createHttpConfiguration() {
         HttpConfiguration result = HttpConfiguration.Factory.newInstance();
         result.setEnabledProtocols(DefaultConfiguration.getInstance().getSslEnabledProtocols());
         result.setTimeoutMs(DefaultConfiguration.getInstance().getDefaultVlsiClientTimeout());
         result.setConnectTimeoutMs(DefaultConfiguration.getInstance().getDefaultVlsiClientSocketConnectTimeout());
         return result;
      }

      public static HttpClientConfiguration createHttpClientConfiguration(){
         // Each call gets its own RequestContextProviderImpl, which adds an operationID to
         // requests that lack one.
         return createHttpClientConfiguration( new RequestContextProviderImpl());
      }

      public static HttpClientConfiguration createHttpClientConfiguration(RequestContextProvider requestContextProvider){
         HttpClientConfiguration clientConfig = HttpClientConfiguration.Factory.newInstance();
         // This always uses the static Factory settings rather than an implementation's instance
         // method, so overriding createHttpConfiguration() does not change client configurations
         // built here.
         clientConfig.setHttpConfiguration(HttpConfigurationFactory.Factory.createHttpConfiguration());
         clientConfig.setRequestContextProvider(requestContextProvider);
         return clientConfig;
      }
   }
}
