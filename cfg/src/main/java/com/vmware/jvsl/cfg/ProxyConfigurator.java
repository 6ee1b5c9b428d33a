/*
 * Creates or deletes a proxy endpoint on the given ProxyService for an extension's TCP URI. Both
 * public entry points route into configureProxy, which normalises the URI and always removes any
 * existing endpoint for it first. Only when installing does it add the tunnel back, together with
 * a local tunnel on port 8089 of the given address. Every remote call is waited on through a
 * blocking future, so the methods return only after the service has answered. Faults, including a
 * malformed URI, surface as ExecutionException.
 */
package com.vmware.jvsl.cfg;

import com.vmware.jvsl.run.VcRunnable;
import com.vmware.jvsl.util.InetUtil;
import com.vmware.vim.binding.vim.ProxyService;
import com.vmware.vim.binding.vim.fault.AlreadyExists;
import com.vmware.vim.binding.vim.fault.NotFound;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.concurrent.ExecutionException;

/**
 * Helper class that binds HTTP URIs to VC proxy endpoints.
 */
public class ProxyConfigurator {
   /**
    * Private constructor, so the class is used only through its static methods.
    */
   private ProxyConfigurator() {}
   
   
   /**
    * Links an HTTP URI to a TCP endpoint
    * 
    * @param proxySvc The ProxySvc 
    * @param vcAddress The vCenter address
    * @param extUri The TCP URI as seen in the extension key (tcp://localhost:8444)
    * @throws InterruptedException 
    * @throws ExecutionException 
    * @return the proxied URI
    */
   public static String addProxy(ProxyService proxySvc, String vcAddress, String extUri) throws InterruptedException, ExecutionException {
      return configureProxy(proxySvc, vcAddress, extUri, true);
   }

   /**
    * Unlinks an HTTP URI from a TCP endpoint
    * 
    * @throws InterruptedException 
    * @throws ExecutionException 
    */
   public static void removeProxy(ProxyService proxySvc, String extUri) throws InterruptedException, ExecutionException {
      // vcAddress is passed as null because configureProxy reads it only when install is true. The
      // local 8089 tunnel is never removed by this call.
      configureProxy(proxySvc, null, extUri, false);
   }
   
   
   /**
    * Removes the existing endpoint for the URI and, if install is set,
    * links the HTTP URI to the TCP endpoint again.
    * @param proxySvc The proxy service
    * @param vcAddress The vCenter address
    * @param extUri The TCP URI as seen in the extension key (tcp://localhost:8444)
    * @param install Install or uninstall
    * @throws InterruptedException 
    * @throws ExecutionException 
    * @return the proxied URI when installing, otherwise null
    */
   private static String configureProxy(ProxyService proxySvc, String vcAddress, String extUri, boolean install) throws InterruptedException, ExecutionException {
      URI uri;
      
      try {
         // remove the description prefix if present in the URI string
         int pos = extUri.indexOf('|');
         if (pos >= 0) {
            extUri = extUri.substring(pos + 1);   
         }
         
         uri = new URI(extUri);
         // Rebuilds the URI with its host passed through InetUtil.canonicalizeIpv6Address, so the
         // endpoint key and the returned URI both use that form of the host.
         uri = new URI(
               uri.getScheme(),
               uri.getUserInfo(),
               InetUtil.canonicalizeIpv6Address(uri.getHost()),
               uri.getPort(),
               uri.getPath(),
               uri.getQuery(),
               uri.getFragment());
      }  catch (URISyntaxException e) {
         // Wrapped in ExecutionException so callers handle a malformed URI through the same
         // exception type as a failed remote call.
         throw new ExecutionException("Bad extension URL: " + extUri, e);
      }

      // The endpoint key is host:port of the normalised URI, e.g. "localhost:8444". The same spec
      // object is used for both removal and re-adding, so both calls address the same endpoint.
      ProxyService.EndpointSpec endpoint = new ProxyService.RemoteTunnelSpec(
            uri.getHost() + ":" + uri.getPort(),
            ProxyService.AccessMode.httpOnly.toString(),
            InetUtil.stripBrackets(uri.getHost()),
            uri.getPort());
      
      try {
         Future<Void> future = new BlockingFuture<Void>();
         proxySvc.removeEndpoint(endpoint, future);
         future.get();
      } catch (ExecutionException e) {
         System.out.println("Unable to configure VC proxy endpoint: " + e.getCause());
         
         Throwable cause = e.getCause();
         // NotFound only means there was nothing to remove, as on a first install, so it is
         // tolerated; any other fault is rethrown. The message above is printed in both cases.
         if (cause == null || !(cause instanceof NotFound)) {
            throw e;
         }
      }
      
      String updatedUri = null;
      if (install) {
         Future<Integer> portFuture = new BlockingFuture<Integer>();
         proxySvc.getHttpPort(portFuture);
         // Read before adding the tunnel because this port becomes part of the returned URI.
         int httpProxyPort = portFuture.get();
         
         // add the TCP -> HTTP tunnel
         Future<Void> future = new BlockingFuture<Void>();
         proxySvc.addEndpoint(endpoint, future);
         future.get();
         
         // add the local tunnel of this vCenter (8089)
         vcAddress = InetUtil.canonicalizeIpv6Address(vcAddress);
         updatedUri = "http://" + vcAddress + ":" + httpProxyPort + "/|"  + uri;
      
         try {
            ProxyService.EndpointSpec vcEndpoint = new ProxyService.LocalTunnelSpec(
                  vcAddress + ":" + VcRunnable.PROXY_ENDPOINT_PORT,
                  ProxyService.AccessMode.httpOnly.name(),
                  VcRunnable.PROXY_ENDPOINT_PORT);
            
            future = new BlockingFuture<Void>();
            proxySvc.addEndpoint(vcEndpoint, future);
            future.get();
         } catch (ExecutionException e) {
            
            // The local tunnel is added on every install and is never removed here, so
            // AlreadyExists after an earlier install is tolerated; any other fault is rethrown.
            if (e.getCause() == null || !(e.getCause() instanceof AlreadyExists)) {
               throw e;
            }
         }
      }
      
      return updatedUri;
   }
}
