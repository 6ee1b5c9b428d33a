/* Stand-in for the SSO admin server this project talks to (no vendor code): what the appliance serves at PATH. */
package standin.sso;

import com.vmware.vim.binding.sso.PrincipalId;
import com.vmware.vim.binding.sso.admin.RoleManagementService;
import com.vmware.vim.binding.sso.admin.ServiceContent;
import com.vmware.vim.binding.sso.admin.SolutionDetails;
import com.vmware.vim.binding.vim.fault.InvalidLogin;
import com.vmware.vim.binding.vmodl.fault.InvalidArgument;
import com.vmware.vim.binding.vmodl.fault.SecurityError;
import com.vmware.vim.sso.client.impl.XmlToken;

import java.io.ByteArrayInputStream;
import java.security.GeneralSecurityException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;

import standin.Endpoint;
import standin.Endpoint.NoSession;
import standin.sts.Sts;

/**
 * SSO administration: the root object "SsoAdminServiceInstance" and the objects its content names,
 * all served by this one object: the session manager (login with a token of the appliance's STS,
 * bearer or holder-of-key and signed), the issuer certificate (the one the STS signs with), and the
 * management of the directory's principals and their roles. Changes need an administrator's session;
 * a solution user may delete itself.
 */
public final class SsoAdmin {
   public static final String PATH = "/sso-adminserver/sdk";
   private final Endpoint endpoint = new Endpoint();
   private final ServiceContent content = new ServiceContent();
   private final Sts sts;
   private final Directory directory;
   private final X509Certificate issuer;

   /** @param issuer the certificate the STS signs its tokens with */
   public SsoAdmin(Sts sts, X509Certificate issuer) {
      this.sts = sts;
      this.directory = sts.getDirectory();
      this.issuer = issuer;
      content.setSessionManager(endpoint.register("SsoSessionManager", "ssoSessionManager", this));
      content.setConfigurationManagementService(
            endpoint.register("SsoAdminConfigurationManagementService", "configurationManagementService", this));
      content.setPrincipalManagementService(
            endpoint.register("SsoAdminPrincipalManagementService", "principalManagementService", this));
      content.setRoleManagementService(endpoint.register("SsoAdminRoleManagementService", "roleManagementService", this));
      endpoint.register("SsoAdminServiceInstance", "SsoAdminServiceInstance", this);
   }

   public Endpoint getEndpoint() {
      return endpoint;
   }

   @NoSession
   public ServiceContent retrieveServiceContent() {
      return content;
   }

   /** Logs in the subject of the token the call carries. */
   @NoSession
   public void login() {
      XmlToken token = sts.callerToken();
      if (token == null) {
         throw new InvalidLogin();
      }
      endpoint.login(token.getSubject());
   }

   @NoSession
   public String[] getIssuersCertificates() throws GeneralSecurityException {
      return new String[] { Base64.getEncoder().encodeToString(issuer.getEncoded()) };
   }

   public PrincipalId createLocalSolutionUser(String userName, SolutionDetails details) {
      administrator();
      X509Certificate certificate;
      try {
         certificate = (X509Certificate) CertificateFactory.getInstance("X.509")
               .generateCertificate(new ByteArrayInputStream(Base64.getMimeDecoder().decode(details.getCertificate())));
      } catch (GeneralSecurityException | RuntimeException e) {
         throw new InvalidArgument("certificate");
      }
      return new PrincipalId(directory.addSolutionUser(userName, certificate).localName, directory.getDomain());
   }

   /** Deletes the solution user of the session, and ends the session. */
   public void deleteSelfSolutionUser() {
      Directory.Principal self = directory.find(Endpoint.caller().getSession().getUserName());
      if (self == null || self.certificate == null) {
         throw new InvalidArgument("not a solution user");
      }
      directory.remove(self);
      endpoint.logout();
   }

   public void deleteLocalPrincipal(String principalName) {
      administrator();
      directory.remove(principal(principalName));
   }

   public void setRole(PrincipalId principal, String role) {
      administrator();
      Directory.Principal p = principal(principal.getName() + "@" + principal.getDomain());
      synchronized (directory) {
         p.role = RoleManagementService.Role.valueOf(role).name();
      }
   }

   public void grantWSTrustRole(PrincipalId principal, String role) {
      administrator();
      Directory.Principal p = principal(principal.getName() + "@" + principal.getDomain());
      synchronized (directory) {
         p.wsTrustRoles.add(RoleManagementService.WSTrustRole.valueOf(role).name());
      }
   }

   private Directory.Principal principal(String name) {
      Directory.Principal p = directory.find(name);
      if (p == null) {
         throw new InvalidArgument("principal");
      }
      return p;
   }

   private void administrator() {
      Directory.Principal caller = directory.find(Endpoint.caller().getSession().getUserName());
      synchronized (directory) {
         if (caller == null || !Directory.ADMINISTRATOR.equals(caller.role)) {
            throw new SecurityError();
         }
      }
   }
}
