/*
 * Extends the base connection context with the PBM service instance content and profile manager.
 * All four values are set once in the constructor and returned unchanged by the getters.
 */
package com.vmware.jvsl.sessions.net;

import com.vmware.vim.binding.pbm.ServiceInstanceContent;
import com.vmware.vim.binding.pbm.profile.ProfileManager;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.core.types.VmodlVersion;

/**
 * The connection context for communication with the PBM server.
 */
public class PbmConnectionContext extends ConnectionContext {

   private final ServiceInstanceContent serviceInstanceContent;

   private final ProfileManager profileManager;

   public PbmConnectionContext(Client vmomiClient, VmodlVersion version,
                               ServiceInstanceContent serviceInstanceContent,
                               ProfileManager profileManager) {
      // The client and version go to the base class, which keeps them alongside these two
      // PBM-specific references; none of the arguments is checked for null.
      super(vmomiClient, version);
      this.serviceInstanceContent = serviceInstanceContent;
      this.profileManager = profileManager;
   }

   public ServiceInstanceContent getServiceInstanceContent() {
      return this.serviceInstanceContent;
   }

   public ProfileManager getProfileManager() {
      return this.profileManager;
   }

}
