/* Stand-in for the vendor SDK (not served by any registry): written from this project's callers. */
package com.vmware.vim.sso.client.impl;

import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.wsdlName;

import java.io.Serializable;
import java.security.cert.X509Certificate;

/**
 * What the STS client asks the STS over the transport; each answer is a token's XML. A holder-of-key
 * request is a signed call: signed with the key of the request's confirmation certificate, and for
 * a request by token or a renewal, carrying that token (SignInfoImpl(key, token)).
 */
@wsdlName("STSService")
public interface TokenService extends ManagedObject {
   /** A token for a user by password: bearer, or holder-of-key when the request has a confirmation. */
   String issue(String user, String password, TokenRequest request);

   /** A holder-of-key token for the request's confirmation certificate. */
   String issueByCertificate(TokenRequest request);

   /** A holder-of-key token for the subject of the token the call carries. */
   String issueByToken(TokenRequest request);

   /** A new token like the one the call carries, valid for the lifetime from now. */
   String renew(long lifetimeSec);

   /** The token asked for. */
   final class TokenRequest implements Serializable {
      private static final long serialVersionUID = 1L;
      public long lifetimeSec;
      public boolean renewable;
      public boolean delegable;
      public String delegateTo;
      /** The holder-of-key certificate, or null for a bearer token. */
      public X509Certificate confirmation;
   }
}
