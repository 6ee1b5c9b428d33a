/*
 * Contract for a handler's connection lifecycle. doConnect builds a context from a stub adapter
 * factory, doLogin and doCleanup act on that context, and the two ping methods check the server
 * and the session. Both pings can also fail with TimeoutException.
 */
package com.vmware.jvsl.sessions.net.impl;

import com.vmware.jvsl.sessions.net.ConnectionContext;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

/**
 * Helper interface for managing connections to an authentication authority such as a composite server or a single
 * server.
 */
public interface ConnectionHandler<C extends ConnectionContext> {
   /**
    * Connect and validate the communication channel with the server.
    *
    * @return {@link ConnectionContext}
    */
   public C doConnect(SoapStubAdapterFactory stubAdapterFactory) throws InterruptedException, ExecutionException;

   public void doLogin(C connectionContext) throws InterruptedException, ExecutionException;

   public void doCleanup(C connectionContext) throws InterruptedException, ExecutionException;

   public void pingServer(final SoapStubAdapterFactory stubAdapterFactory)
         throws InterruptedException, ExecutionException, TimeoutException;

   public void pingSession(C connectionContext) throws InterruptedException, ExecutionException, TimeoutException;
}
