/*
 * Base for a program that talks to a VMODL endpoint over HTTPS: a subclass supplies run(), and
 * withClient drives it by obtaining an executor, building an HTTP configuration, connecting a
 * Client, running, and then shutting the client down. connect stores the Client in a field shared
 * with createStub and getClient, so those only work after connect. Each connection carries a
 * request context whose operationID is a random UUID followed by a fixed tag. Subclasses can
 * override createHttpConfiguration and getVersion to change transport settings and the VMODL
 * version used.
 */
package com.vmware.jvsl.run;

import com.vmware.jvsl.util.HttpConfigurationFactory;
import com.vmware.jvsl.util.MoRef;
import com.vmware.jvsl.util.VmodlVersions;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.client.http.HttpClientConfiguration;
import com.vmware.vim.vmomi.client.http.HttpConfiguration;
import com.vmware.vim.vmomi.core.RequestContext;
import com.vmware.vim.vmomi.core.impl.RequestContextImpl;
import com.vmware.vim.vmomi.core.types.VmodlVersionMap;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.UUID;
import java.util.concurrent.Executor;

public abstract class VlsiRunnable {
   protected Client client;
   protected URI uri;
   /**
    * Maps the class returned by getVersion() to a VMODL version, whose version class connect hands
    * to the client factory.
    */
   protected VmodlVersionMap versionMap = VmodlVersionMap.Factory.getVmodlVersionMap();

   private static final String VLSI_TAG = "-HMSVLSI-";

   public VlsiRunnable(URI uri) {
      this.uri = uri;
   }

   public VlsiRunnable(String hostname, int port) {
      this(makeUri(hostname, port));
   }

   public static URI makeUri(String hostname, int port) {
      try {
         return new URI("https://" + hostname + ":" + port);
      } catch (URISyntaxException e) {
         throw new RuntimeException(e);
      }
   }

   protected abstract void run() throws Exception;

   protected void connect(HttpConfiguration httpConfig, Executor executor) throws Exception {
      HttpClientConfiguration config = HttpConfigurationFactory.Factory.createHttpClientConfiguration();
      config.setExecutor(executor);
      config.setHttpConfiguration(httpConfig);
      // The operation ID is attached before the client is created, so it is part of the
      // configuration the client is built from.
      setOperationId(config);
      this.client = Client.Factory
         .createClient(uri, versionMap.getVersion(getVersion()).getVersionClass(), config);
   }

   private void setOperationId(HttpClientConfiguration config) {
      RequestContext rctx = new RequestContextImpl();
      rctx.put("operationID", UUID.randomUUID().toString() + VLSI_TAG);
      config.setRequestContext(rctx);
   }

   /**
    * Does nothing if connect never assigned a client, so it can run after a failed connect.
    */
   protected void cleanup() throws Exception {
      if (client != null) {
         client.shutdown();
      }
   }

   protected HttpConfiguration createHttpConfiguration() {
      return HttpConfigurationFactory.Factory.createHttpConfiguration();
   }

   protected Class<?> getVersion() {
      return VmodlVersions.getVcVmodlVersion();
   }

   /**
    * Wraps the object id in a MoRef of the requested type and asks the connected client for a
    * stub, so client must already be set by connect.
    */
   public <T extends ManagedObject> T createStub(Class<T> clazz, String mobId) {
      return client.createStub(clazz, new MoRef(clazz, mobId));
   }

   public Client getClient() {
      return client;
   }

   public URI getURI() {
      return uri;
   }

   public static void withClient(final VlsiRunnable closure) {
      ExecutorRunnable.withExecutor(new ExecutorRunnable() {
         public void run(Executor executor) {
            final HttpConfiguration config = closure.createHttpConfiguration();
            CheckedRunnable.withoutChecked(new CheckedRunnable() {
               public void run() throws Exception {
                  // Records whether run() finished normally, so the finally block can choose how
                  // to treat a cleanup failure.
                  boolean success = false;
                  try {
                     closure.connect(config, executor);
                     closure.run();
                     success = true;
                  } finally {
                     // After a normal run, an exception from cleanup propagates to the caller.
                     if (success) {
                        closure.cleanup();
                     } else {
                        // After connect() or run() threw, a cleanup failure is only printed to
                        // stderr, so that exception is the one that propagates.
                        try {
                           closure.cleanup();
                        } catch (Throwable e) {
                           System.err.println("Could not cleanup due to: " + e);
                        }
                     }
                  }
               }
            });
         }
      });
   }
}
