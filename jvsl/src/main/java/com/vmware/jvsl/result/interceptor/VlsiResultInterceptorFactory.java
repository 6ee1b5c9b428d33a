/*
 * Creates result interceptors for a host address, optionally with a server type, or for a lookup
 * service URI together with a server type.
 */
package com.vmware.jvsl.result.interceptor;

import com.vmware.vim.vmomi.client.ext.ResultInterceptor;

import java.net.URI;

public interface VlsiResultInterceptorFactory {

   public ResultInterceptor createResultInterceptor(String hostAddress);
   public ResultInterceptor createResultInterceptor(String hostAddress, ServerType serverType);
   public ResultInterceptor createResultInterceptor(URI lsUri, ServerType serverType);
}
