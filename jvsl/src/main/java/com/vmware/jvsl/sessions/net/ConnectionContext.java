/*
 * Holds the VMOMI client and VMODL version that a concrete connection context is built around;
 * both are fixed at construction and only ever read back through the getters.
 */
package com.vmware.jvsl.sessions.net;

import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.core.types.VmodlVersion;

/**
 * Abstract base class for connection context.
 *
 */
public abstract class ConnectionContext {

   private final Client vmomiClient;

   private final VmodlVersion version;

   public ConnectionContext(Client vmomiClient, VmodlVersion version) {
      this.vmomiClient = vmomiClient;
      this.version = version;
   }

   public Client getVmomiClient() {
      return this.vmomiClient;
   }

   public VmodlVersion getVersion() {
      return this.version;
   }
}
