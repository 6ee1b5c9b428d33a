/*
 * Connects to the PBM service through a VMOMI client and keeps that connection checked. doConnect
 * builds a client from the factory, reads the PBM service instance content, creates a profile
 * manager stub, and packs all three into a PbmConnectionContext. doLogin and pingSession reuse the
 * context's client and profile manager to make the same two calls. pingServer only reads the
 * service instance content, on a new client. Every path reaches the server through
 * getPbmSiContent, and the handler holds no state apart from its logger.
 */
package com.vmware.jvsl.sessions.net.impl.pbm;

import com.vmware.jvsl.sessions.net.PbmConnectionContext;
import com.vmware.jvsl.sessions.net.impl.ConnectionHandler;
import com.vmware.jvsl.sessions.net.impl.SoapStubAdapterFactory;
import com.vmware.jvsl.util.MoRef;
import com.vmware.vim.binding.pbm.ServiceInstance;
import com.vmware.vim.binding.pbm.ServiceInstanceContent;
import com.vmware.vim.binding.pbm.profile.ProfileManager;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.client.Client;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;

public class PbmConnectionHandler implements ConnectionHandler<PbmConnectionContext> {

   private static final String PBM_SERVICE_INSTANCE = "ServiceInstance";
   private final Logger log;

   public PbmConnectionHandler(Logger log) {
      this.log = log;
   }

   @Override
   public PbmConnectionContext doConnect(SoapStubAdapterFactory stubAdapterFactory) {
      // The client is created before the try block so that the finally block can shut it down when
      // a later step fails.
      Client client = stubAdapterFactory.createAdapter();
      PbmConnectionContext pbmCtx = null;
      try {
         ServiceInstanceContent sic = getPbmSiContent(client);

         ManagedObjectReference pmRef = sic.getProfileManager();
         ProfileManager pm = client.createStub(ProfileManager.class, pmRef);

         // Once the context is built it owns the client, and the finally block then leaves the
         // client open.
         pbmCtx = new PbmConnectionContext(client, stubAdapterFactory.getVersion(), sic, pm);
      } catch (RuntimeException e) {
         log.error("Failed to connect to PBM", e);
         throw e;
      } finally {
         // pbmCtx is still null only when an exception escaped, so the client is shut down on
         // failure alone.
         if (pbmCtx == null) {
            client.shutdown();
         }
      }
      return pbmCtx;
   }

   @Override
   public void doLogin(PbmConnectionContext ctx) throws InterruptedException, ExecutionException {
      Client client = ctx.getVmomiClient();
      getPbmSiContent(client);
      ctx.getProfileManager().fetchResourceType();
   }

   @Override
   public void doCleanup(PbmConnectionContext ctx) throws InterruptedException, ExecutionException {
      // nothing to do
   }

   @Override
   public void pingServer(SoapStubAdapterFactory stubAdapterFactory)
         throws InterruptedException, ExecutionException, TimeoutException {
      Client client = stubAdapterFactory.createAdapter();
      // A successful getContent call on a fresh client counts as a reachable server, and any
      // failure goes to the caller; the client exists only for this probe and is always shut down.
      try {
         getPbmSiContent(client);
      } finally {
         client.shutdown();
      }
   }

   @Override
   public void pingSession(PbmConnectionContext ctx)
         throws InterruptedException, ExecutionException, TimeoutException {
      Client client = ctx.getVmomiClient();
      getPbmSiContent(client);
      ctx.getProfileManager().fetchResourceType();
   }

   private ServiceInstanceContent getPbmSiContent(Client client) {
      // Each call builds a reference to the fixed "ServiceInstance" object and reads its content
      // through a new stub.
      ManagedObjectReference mo = new MoRef(ServiceInstance.class, PBM_SERVICE_INSTANCE);
      ServiceInstance si = client.createStub(ServiceInstance.class, mo);
      return si.getContent();
   }

}
