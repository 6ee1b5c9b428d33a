/*
 * Extends ConnectionContext with service-instance handles, username, session id and locale for one
 * VMOMI client. The public constructor leaves all of these null for the setters to fill in later.
 * The nested Builder takes client, session id and version up front, collects the optional handles
 * and username, and then calls the private constructor. The service-instance handles have no
 * setters, so only the Builder path can supply them.
 */
package com.vmware.jvsl.sessions.net;

import com.vmware.vim.binding.vim.InternalServiceInstanceContent;
import com.vmware.vim.binding.vim.ServiceInstance;
import com.vmware.vim.binding.vim.ServiceInstanceContent;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.core.types.VmodlVersion;

public class VcConnectionContext extends ConnectionContext {
   private ServiceInstance si;
   private ServiceInstanceContent sic;
   private InternalServiceInstanceContent isic;
   private String username;
   private String sessionId;
   /**
    * Neither constructor assigns this field; only setLocaleId does, so it stays null until that
    * setter is called.
    */
   private String localeId;

   public ServiceInstance getSi() {
      return this.si;
   }

   public ServiceInstanceContent getSic() {
      return this.sic;
   }

   public InternalServiceInstanceContent getIsic() {
      return this.isic;
   }

   public String getUsername() {
      return this.username;
   }

   public void setUsername(String username) {
      this.username = username;
   }

   public String getSessionId() {
      return this.sessionId;
   }

   public void setSessionId(String sessionId) {
      this.sessionId = sessionId;
   }

   public String getLocaleId() {
      return this.localeId;
   }

   public void setLocaleId(String localeId) {
      this.localeId = localeId;
   }

   /**
    * Contexts made here keep si, sic and isic null for good, because no setter assigns them.
    */
   public VcConnectionContext(Client client, VmodlVersion version) {
      super(client, version);
   }

   /**
    * Reached only through Builder.build(), which passes the arguments in this order; localeId is
    * left null.
    */
   private VcConnectionContext(ServiceInstance si, ServiceInstanceContent sic, InternalServiceInstanceContent isic, String userName, Client client, String sessionId, VmodlVersion version) {
      super(client, version);
      this.si = si;
      this.sic = sic;
      this.isic = isic;
      this.sessionId = sessionId;
      this.username = userName;
   }

   public static class Builder {
      private final Client vmomiClient;
      private final String sessionId;
      private final VmodlVersion version;
      private ServiceInstance si;
      private ServiceInstanceContent sic;
      private InternalServiceInstanceContent isic;
      private String username;

      /**
       * Client, session id and version are fixed here, while the handles and username stay null
       * unless their methods are called before build().
       */
      public Builder(Client vmomiClient, String sessionId, VmodlVersion version) {
         this.vmomiClient = vmomiClient;
         this.sessionId = sessionId;
         this.version = version;
      }

      public Builder serviceInstance(ServiceInstance si) {
         this.si = si;
         return this;
      }

      public Builder serviceInstanceContent(ServiceInstanceContent sic) {
         this.sic = sic;
         return this;
      }

      public Builder internalServiceInstanceContent(InternalServiceInstanceContent isic) {
         this.isic = isic;
         return this;
      }

      public Builder username(String username) {
         this.username = username;
         return this;
      }

      /**
       * Each call makes a new context from the builder's current values, so repeated builds share
       * the same handle and client references.
       */
      public VcConnectionContext build() {
         return new VcConnectionContext(this.si, this.sic, this.isic, this.username, this.vmomiClient, this.sessionId, this.version);
      }
   }
}
