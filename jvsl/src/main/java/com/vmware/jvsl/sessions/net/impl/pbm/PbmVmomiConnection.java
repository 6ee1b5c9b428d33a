/*
 * Adds the PBM-specific parts of a versions-XML-based connection. After a client is created it
 * fetches the service content and logs in through the session manager; the connection context is
 * built only after that login succeeds. Later calls use that context: ping calls the profile
 * manager, and release logs out through the session manager. The version chosen from the VC's
 * versions document is mapped to a matching PBM VMODL version. The login itself is left to
 * subclasses.
 */
package com.vmware.jvsl.sessions.net.impl.pbm;

import com.vmware.jvsl.sessions.net.impl.ClientCreationInfo;
import com.vmware.jvsl.sessions.net.impl.VersionsXmlVmomiConnection;
import com.vmware.jvsl.sessions.net.impl.vmomiversion.VmomiNamespaces;
import com.vmware.jvsl.util.VlsiCompletableFuture;
import com.vmware.jvsl.util.VmodlVersions;
import com.vmware.vim.binding.pbm.ServiceInstance;
import com.vmware.vim.binding.pbm.ServiceInstanceContent;
import com.vmware.vim.binding.pbm.auth.SessionManager;
import com.vmware.vim.binding.pbm.profile.ProfileManager;
import com.vmware.vim.binding.pbm.profile.ResourceType;
import com.vmware.vim.binding.pbm.version.versions;
import com.vmware.vim.binding.vim.fault.NoPermission;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.core.types.VmodlVersion;
import com.vmware.vim.vmomi.core.types.VmodlVersionMap;

import java.net.URI;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.ScheduledExecutorService;

import org.slf4j.Logger;

public abstract class PbmVmomiConnection extends VersionsXmlVmomiConnection<PbmVmomiConnectionContext> {
   protected PbmVmomiConnection(final Logger logger, final ScheduledExecutorService scheduler,
      final Executor defaultNotifyExecutor) {
      // The base class is given the VC VMODL version, not a PBM one. The PBM version is chosen
      // later in pickVersion.
      super(logger, VmodlVersions.getVcVmodlVersion(), scheduler, defaultNotifyExecutor);
   }

   @Override
   protected CompletableFuture<PbmVmomiConnectionContext> initClient(final Client client, final VmodlVersion version,
      final ClientCreationInfo createContext) {
      // The root stub uses the fixed id "ServiceInstance"; its content supplies the refs for the
      // session and profile managers.
      final ServiceInstance si = client.createStub(ServiceInstance.class, "ServiceInstance");
      final VlsiCompletableFuture<ServiceInstanceContent> contentFuture = new VlsiCompletableFuture<>();
      si.getContent(contentFuture);

      return contentFuture.thenCompose(content -> {
         SessionManager sm = client.createStub(SessionManager.class, content.getSessionManager());
         // The returned context exists only after login completes. If login fails, the future
         // fails and no context is produced.
         return login(sm, createContext)
            .thenApply(unused -> new PbmVmomiConnectionContext(client.getBinding().getEndpointUri(), version,
               client.getBinding().getSession(), content));
      });
   }

   @Override
   protected CompletableFuture<Void> releaseClient(final Client client, final PbmVmomiConnectionContext context) {
      // Uses the session manager ref saved in the context at init, so no further content fetch is
      // needed to log out.
      final ManagedObjectReference smRef = context.getServiceInstanceContent().getSessionManager();
      final SessionManager sm = client.createStub(SessionManager.class, smRef);

      VlsiCompletableFuture<Void> result = new VlsiCompletableFuture<>();
      sm.logout(result);
      return result;
   }

   @Override
   protected CompletableFuture<Void> ping(final Client client, final PbmVmomiConnectionContext context) {
      final ManagedObjectReference pmRef = context.getServiceInstanceContent().getProfileManager();
      final ProfileManager pm = client.createStub(ProfileManager.class, pmRef);

      VlsiCompletableFuture<ResourceType[]> future = new VlsiCompletableFuture<>();
      // Any successful profile-manager call proves the session is alive; a failure propagates
      // through the returned future.
      pm.fetchResourceType(future);

      return future.thenAccept(unused -> {
         /* Discard result... */
      });
   }

   @Override
   protected boolean isSessionBroken(final Throwable fault) {
      // Only NoPermission counts as a broken session; every other fault returns false.
      return fault instanceof NoPermission;
   }

   @Override
   protected VmodlVersion pickVersion(final VmomiNamespaces namespaces, final URI versionsUri) {
      VmodlVersion vcVersion = super.pickVersion(namespaces, versionsUri);
      // The base picks a VC version from the versions document, and that version is then
      // translated into the PBM version to use.
      return getSupportedPbmVersion(vcVersion);
   }

   protected abstract CompletableFuture<Void> login(final SessionManager sm, final ClientCreationInfo createContext);

   @Override
   public String toString() {
      // The identity hash tells instances apart in logs.
      return "PBM@" + System.identityHashCode(this);
   }

   /**
    * Loops through supported PBM vmodl implementation versions and finds the first one that is compatible with
    * the given vc version.
    *
    * @param vcApiVersion vc api version
    *
    * @return pbm version to use
    */
   VmodlVersion getSupportedPbmVersion(VmodlVersion vcApiVersion) {
      VmodlVersionMap versionMap = VmodlVersionMap.Factory.getVmodlVersionMap();

      VmodlVersion defaultVersion = versionMap.getVersion(VmodlVersions.getPbmVmodlVersion());

      // The list order sets the preference: the first PBM version whose vim-namespace parent is
      // compatible with the VC version wins. Versions with no vim parent are skipped.
      for (Class<?> pbmVersionClass : versions.PBM_VERSIONS_LIST) {

         VmodlVersion pbmVersion = versionMap.getVersion(pbmVersionClass);

         VmodlVersion vimVmodl = pbmVersion.getParentVersion().stream()
            .filter(version -> version.getNamespace().startsWith("vim")).findFirst().orElse(null);

         if (vimVmodl != null && vcApiVersion.isCompatible(vimVmodl)) {
            return pbmVersion;
         }
      }

      // Reached only when no listed version matches; the configured default PBM version is used
      // instead.
      logger.warn("No suitable PBM VMODL version found. Using '{}' instead.", defaultVersion);

      return defaultVersion;
   }
}
