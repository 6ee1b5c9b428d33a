/* Stand-in for the SSO token service this project talks to (no vendor code): what the appliance serves at Sts.PATH. */
package standin.sts;

import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.sso.client.exception.AuthenticationFailedException;
import com.vmware.vim.sso.client.impl.TokenService.TokenRequest;
import com.vmware.vim.sso.client.impl.XmlToken;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.UUID;

import standin.Endpoint;
import standin.Endpoint.NoSession;
import standin.sso.Directory;

/**
 * Issues tokens (XmlToken) signed with the appliance's key: bearer tokens for an account by
 * password, holder-of-key tokens for the certificate a call is signed with (the certificate of a
 * solution user, who is the subject) or for the subject of a delegable holder-of-key token, and renewals
 * of renewable tokens. Each token lives from its issue for the lifetime asked for, and counts only
 * while its subject is a principal of the directory.
 */
public class Sts {
   public static final String PATH = "/sts/STSService";
   private final Endpoint endpoint = new Endpoint();
   private final PrivateKey key;
   private final X509Certificate certificate;
   private final Directory directory;

   /** @param key the appliance's key, which signs the tokens, and its certificate */
   public Sts(PrivateKey key, X509Certificate certificate, Directory directory) {
      this.key = key;
      this.certificate = certificate;
      this.directory = directory;
      endpoint.register("STSService", "STSService", this);
   }

   public Endpoint getEndpoint() {
      return endpoint;
   }

   public Directory getDirectory() {
      return directory;
   }

   /**
    * The token the call being served carries, when this STS issued it, it has not expired, its subject
    * is a principal and, for a holder-of-key token, the call is signed with the key of its
    * confirmation certificate; else null.
    */
   public XmlToken callerToken() {
      Endpoint.Caller caller = Endpoint.caller();
      SamlToken presented = caller.call.token;
      if (presented == null) {
         return null;
      }
      XmlToken token;
      try {
         token = XmlToken.fromXml(presented.toXml());
      } catch (IllegalArgumentException e) {
         return null;
      }
      if (!token.isIssuedBy(certificate) || !token.getExpirationTime().after(new Date())
            || directory.find(token.getSubject()) == null) {
         return null;
      }
      X509Certificate confirmation = token.getConfirmationCertificate();
      return confirmation == null || caller.signedBy(confirmation) ? token : null;
   }

   @NoSession
   public String issue(String user, String password, TokenRequest request) {
      String subject = directory.signIn(user, password).name;
      if (request.confirmation != null && !Endpoint.caller().signedBy(request.confirmation)) {
         throw new AuthenticationFailedException("The call is not signed with the key of the certificate");
      }
      return issue(subject, request, request.confirmation);
   }

   @NoSession
   public String issueByCertificate(TokenRequest request) {
      if (!Endpoint.caller().signedBy(request.confirmation)) {
         throw new AuthenticationFailedException("The call is not signed with the key of the certificate");
      }
      Directory.Principal solution = directory.solutionUser(request.confirmation);
      if (solution == null) {
         throw new AuthenticationFailedException("The certificate is not a solution user's");
      }
      return issue(solution.name, request, request.confirmation);
   }

   @NoSession
   public String issueByToken(TokenRequest request) {
      XmlToken token = callerToken();
      if (token == null || token.getConfirmationCertificate() == null || !token.isDelegable()) {
         throw new AuthenticationFailedException("The call carries no valid delegable holder-of-key token");
      }
      return issue(token.getSubject(), request, token.getConfirmationCertificate());
   }

   @NoSession
   public String renew(long lifetimeSec) {
      XmlToken token = callerToken();
      if (token == null || !token.isRenewable()) {
         throw new AuthenticationFailedException("The call carries no valid renewable token");
      }
      long now = System.currentTimeMillis();
      return XmlToken.issue(newId(), token.getSubject(), new Date(now), new Date(now + lifetimeSec * 1000), true,
            token.isDelegable(), token.getDelegateTo(), token.getConfirmationCertificate(), key).toXml();
   }

   private String issue(String subject, TokenRequest request, X509Certificate confirmation) {
      long now = System.currentTimeMillis();
      return XmlToken.issue(newId(), subject, new Date(now), new Date(now + request.lifetimeSec * 1000), request.renewable,
            request.delegable, request.delegateTo, confirmation, key).toXml();
   }

   private static String newId() {
      return "_" + UUID.randomUUID();
   }
}
