/*
 * Runs the connect step shared by all connection handlers. doConnect asks determineVmodlVersion
 * which version to use and moves the stub adapter factory to that version if it differs. It then
 * passes the factory to the subclass's createContext. A subclass overrides determineVmodlVersion
 * to pick another version; the default keeps the factory's current one.
 */
package com.vmware.jvsl.sessions.net.impl;

import com.vmware.jvsl.sessions.net.ConnectionContext;
import com.vmware.vim.vmomi.core.types.VmodlVersion;

import java.util.concurrent.ExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractConnectionHandler<C extends ConnectionContext> implements ConnectionHandler<C> {
   private static final Logger LOG = LoggerFactory.getLogger(AbstractConnectionHandler.class);

   @Override
   public C doConnect(final SoapStubAdapterFactory stubAdapterFactory)
         throws InterruptedException, ExecutionException {

      // Determine the VMODL version to use for this server
      final VmodlVersion vmodlVersion = determineVmodlVersion(stubAdapterFactory);

      // Set new VMODL version?
      if (!vmodlVersion.equals(stubAdapterFactory.getVersion())) {
         // The factory is switched before createContext runs, so the context is built with the
         // chosen version. The warning is logged only when the version actually changes.
         LOG.warn("Switching server '{}:{}' VMODL version from '{}' to '{}'", stubAdapterFactory.getAddress(),
               stubAdapterFactory.getPort(), stubAdapterFactory.getVersion(), vmodlVersion);
         stubAdapterFactory.setVersion(vmodlVersion);
      }

      LOG.info("Connecting to server '{}:{}' using VMODL version '{}'", stubAdapterFactory.getAddress(),
            stubAdapterFactory.getPort(), stubAdapterFactory.getVersion());

      return createContext(stubAdapterFactory);
   }

   /**
    * Create a {@link ConnectionContext}.
    *
    * @param stubAdapterFactory {@link SoapStubAdapterFactory}
    * @return {@link ConnectionContext}
    */
   protected abstract C createContext(SoapStubAdapterFactory stubAdapterFactory);

   /**
    * Retrieve the appropriate version of the VMODL to use when communicating to the specified server/agent endpoint.
    * By default this is the version currently set on the stub adapter factory.
    *
    * @param stubAdapterFactory {@link SoapStubAdapterFactory}
    * @return The version of the VMODL that the client and server should use.
    */
   protected VmodlVersion determineVmodlVersion(final SoapStubAdapterFactory stubAdapterFactory) {
      // Returning the factory's own version makes the equality check in doConnect true, so no
      // switch or warning happens.
      return stubAdapterFactory.getVersion();
   }
}
