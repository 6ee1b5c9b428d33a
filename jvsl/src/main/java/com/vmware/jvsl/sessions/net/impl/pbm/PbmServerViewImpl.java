/*
 * Wraps one PBM connection as a server view. start, stop and stub creation are passed straight to
 * the connection, while connection contexts are assembled on demand from the connection's current
 * state.
 */
package com.vmware.jvsl.sessions.net.impl.pbm;

import com.vmware.jvsl.sessions.net.PbmConnectionContext;
import com.vmware.jvsl.sessions.net.PbmServerView;
import com.vmware.jvsl.sessions.net.impl.vmomiadapters.ClientAdapter;
import com.vmware.vim.binding.pbm.profile.ProfileManager;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.concurrent.ExecutionException;

/**
 * Basic PBM vmomi server view implementation.
 *
 * @see com.vmware.jvsl.sessions.net.PbmServerView
 * @see PbmVmomiConnection
 */
public class PbmServerViewImpl implements PbmServerView {
   /**
    * PBM vmomi connection
    */
   private final PbmVmomiConnection connection;

   /**
    * Constructor for the vmomi server view implementation.
    *
    * @param connection the vmomi connection with the server.
    */
   public PbmServerViewImpl(final PbmVmomiConnection connection) {
      this.connection = connection;
   }

   @Override
   public PbmConnectionContext getConnectionContext() {
      PbmVmomiConnectionContext vmomiContext = connection.getContext();
      // A new context, client adapter and ProfileManager stub are built on every call. Nothing
      // here is cached, so each result reflects the connection's current state.
      return new PbmConnectionContext(new ClientAdapter(connection), vmomiContext.getVersion(),
         vmomiContext.getServiceInstanceContent(),
         connection.createStub(ProfileManager.class, vmomiContext.getServiceInstanceContent().getProfileManager()));
   }

   @Override
   public <T extends ManagedObject> T createStub(Class<T> clazz, ManagedObjectReference moRef) {
      return connection.createStub(clazz, moRef);
   }

   @Override
   public void start() throws InterruptedException, ExecutionException {
      connection.start();
   }

   @Override
   public void stop() throws InterruptedException, ExecutionException {
      connection.stop();
   }

   @Override
   public ProfileManager getPbmProfileManager() {
      // Builds a whole connection context just to take its ProfileManager stub, so each call
      // yields a new stub.
      return getConnectionContext().getProfileManager();
   }
}
