/* Stand-in for the vendor SDK (not served by any registry): written from this project's callers. */
package com.vmware.vapi.cis.authn;

import com.vmware.vapi.core.ExecutionContext.SecurityContext;
import com.vmware.vapi.security.SessionSecurityContext;
import com.vmware.vim.sso.client.SamlToken;

import java.security.PrivateKey;

/** Makes the security contexts of the ways a vAPI caller signs in. */
public final class SecurityContextFactory {
   private SecurityContextFactory() {
   }

   public static SecurityContext createSamlSecurityContext(SamlToken token, PrivateKey privateKey) {
      return new SamlSecurityContext(token, privateKey);
   }

   public static SecurityContext createUserPassSecurityContext(String user, char[] password) {
      return new UserPassSecurityContext(user, password);
   }

   public static SessionSecurityContext createSessionSecurityContext(char[] sessionId) {
      return new SessionSecurityContext(sessionId);
   }

   /** A caller known by a (holder-of-key) SAML token and the key that signs with it. */
   public static final class SamlSecurityContext implements SecurityContext {
      private final SamlToken token;
      private final PrivateKey privateKey;

      SamlSecurityContext(SamlToken token, PrivateKey privateKey) {
         this.token = token;
         this.privateKey = privateKey;
      }

      public SamlToken getToken() { return token; }
      public PrivateKey getPrivateKey() { return privateKey; }
   }

   /** A caller known by user name and password. */
   public static final class UserPassSecurityContext implements SecurityContext {
      private final String user;
      private final char[] password;

      UserPassSecurityContext(String user, char[] password) {
         this.user = user;
         this.password = password;
      }

      public String getUser() { return user; }
      public char[] getPassword() { return password; }
   }
}
