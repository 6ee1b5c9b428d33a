/*
 * Holds, immutably, what a VC login produced: endpoint URI, negotiated VMODL version, HTTP
 * session, session id, service instance contents, user name and locale. Instances are made only
 * through Builder. Its constructor takes the three values known before login, and its setters fill
 * the rest as asynchronous results arrive. Any setter not called leaves its field null in the
 * built context. getSessionCookie derives its value from the HTTP session instead of storing it.
 */
package com.vmware.jvsl.sessions.net.impl.vc;

import com.vmware.jvsl.sessions.net.VmomiConnectionContext;
import com.vmware.vim.binding.vim.InternalServiceInstanceContent;
import com.vmware.vim.binding.vim.ServiceInstanceContent;
import com.vmware.vim.vmomi.client.common.Session;
import com.vmware.vim.vmomi.core.types.VmodlVersion;

import java.net.URI;

/**
 * Class which contains all information retrieved from VC when logged in;
 */
public class VcVmomiConnectionContext implements VmomiConnectionContext {
   private final URI serverUri;
   private final VmodlVersion version;
   private final Session httpSession;
   private final String sessionId;
   private final ServiceInstanceContent content;
   private final InternalServiceInstanceContent internalContent;
   private final String username;
   private final String localeId;

   /**
    * Has no synchronization; in VcVmomiConnection.initClient its setters run from future
    * callbacks, and build runs only after all of them have completed.
    */
   public static class Builder {
      // Required parameters
      private final URI serverUri;
      private final VmodlVersion version;
      private final String localeId;
      // Optional parameters
      private String sessionId;
      private Session httpSession;
      private ServiceInstanceContent content;
      private InternalServiceInstanceContent internalContent;
      private String username;

      public Builder(final URI serverUri, final VmodlVersion version, final String localeId) {
         this.serverUri = serverUri;
         this.version = version;
         this.localeId = localeId;

      }

      public Builder setSessionId(final String sessionId) {
         this.sessionId = sessionId;
         return this;
      }

      public Builder setHttpSession(final Session httpSession) {
         this.httpSession = httpSession;
         return this;
      }

      public Builder setContent(final ServiceInstanceContent content) {
         this.content = content;
         return this;
      }

      public Builder setInternalContent(final InternalServiceInstanceContent internalContent) {
         this.internalContent = internalContent;
         return this;
      }

      public Builder setUsername(final String username) {
         this.username = username;
         return this;
      }

      /**
       * May be called more than once; each call copies the current builder values into a new
       * context.
       */
      public VcVmomiConnectionContext build() {
         return new VcVmomiConnectionContext(serverUri, version, httpSession, username, sessionId, content,
                                             internalContent, localeId);
      }
   }


   /**
    * Private, so Builder is the only way to create a context.
    */
   private VcVmomiConnectionContext(URI serverUri, VmodlVersion version, Session httpSession, String username,
                                    String sessionId, ServiceInstanceContent content, InternalServiceInstanceContent internalContent,
                                    String localeId) {
      this.serverUri = serverUri;
      this.version = version;
      this.httpSession = httpSession;
      this.sessionId = sessionId;
      this.content = content;
      this.internalContent = internalContent;
      this.username = username;
      this.localeId = localeId;
   }


   @Override
   public URI getServerUri() {
      return serverUri;
   }

   @Override
   public VmodlVersion getVersion() {
      return version;
   }

   @Override
   public Session getHttpSession() {
      return httpSession;
   }

   public String getSessionId() {
      return sessionId;
   }

   public ServiceInstanceContent getContent() {
      return content;
   }

   public InternalServiceInstanceContent getInternalContent() {
      return internalContent;
   }

   public String getUsername() {
      return username;
   }

   public String getLocaleId() {
      return localeId;
   }

   public String getSessionCookie() {
      // Delegates to the HTTP session's id; if setHttpSession was never called, httpSession is
      // null and this call throws NullPointerException.
      return httpSession.getId();
   }
}
