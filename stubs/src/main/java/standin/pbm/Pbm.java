/* Stand-in for the PBM server this project talks to (no vendor code): what the appliance serves at Pbm.PATH. */
package standin.pbm;

import com.vmware.vim.binding.pbm.ServiceInstanceContent;
import com.vmware.vim.binding.pbm.profile.ResourceType;
import com.vmware.vim.binding.vim.fault.InvalidLogin;
import com.vmware.vim.binding.vim.fault.NoPermission;
import com.vmware.vim.sso.client.impl.XmlToken;

import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Properties;

import standin.Endpoint;
import standin.Endpoint.NoSession;

/**
 * The storage policy service. A session is opened with a token of the appliance's STS delegated
 * to PBM's solution user (the owner its Lookup Service registration names, before the '@'), in a
 * call signed by the token's holder. A call without such a session passes when its request
 * context names a live VC session under "vcSessionCookie"; any other call is refused with
 * NoPermission. Only the service content needs neither.
 */
public final class Pbm {
   public static final String PATH = "/pbm/sdk";
   private static final String VC_SESSION_COOKIE = "vcSessionCookie";
   private final Endpoint endpoint = new Endpoint();
   private final Endpoint vc;
   private final X509Certificate stsCertificate;
   private final String solutionUser;

   private Pbm(Endpoint vc, X509Certificate stsCertificate, String owner) {
      this.vc = vc;
      this.stsCertificate = stsCertificate;
      this.solutionUser = owner.split("@")[0];
   }

   /** The owner of PBM's registration: setting pbmOwner, user@domain. */
   public static String owner(Properties settings) {
      return settings.getProperty("pbmOwner", "pbm-solution@vsphere.local");
   }

   /**
    * @param vc the VC's endpoint, whose sessions a call may name
    * @param stsCertificate the certificate of the STS whose tokens open sessions
    * @param owner the owner of PBM's registration
    */
   public static Endpoint create(Endpoint vc, X509Certificate stsCertificate, String owner) {
      Pbm pbm = new Pbm(vc, stsCertificate, owner);
      ServiceInstanceContent content = new ServiceInstanceContent();
      content.setSessionManager(pbm.endpoint.register("PbmSessionManager", "SessionManager", pbm.new SessionManagerImpl()));
      content.setProfileManager(pbm.endpoint.register("PbmProfileManager", "ProfileManager", pbm.new ProfileManagerImpl()));
      pbm.endpoint.register("PbmServiceInstance", "ServiceInstance", new ServiceInstanceImpl(content));
      return pbm.endpoint;
   }

   private void authorize() {
      Endpoint.Caller caller = Endpoint.caller();
      Object vcCookie = caller.call.context == null ? null : caller.call.context.get(VC_SESSION_COOKIE);
      if (caller.getSession() == null && (vcCookie == null || vc.sessionOfCookie(vcCookie.toString()) == null)) {
         throw new NoPermission();
      }
   }

   public static final class ServiceInstanceImpl {
      private final ServiceInstanceContent content;

      ServiceInstanceImpl(ServiceInstanceContent content) {
         this.content = content;
      }

      @NoSession
      public ServiceInstanceContent getContent() {
         return content;
      }
   }

   public final class SessionManagerImpl {
      @NoSession
      public void loginByToken(String tokenXml) {
         XmlToken token;
         try {
            token = XmlToken.fromXml(tokenXml);
         } catch (IllegalArgumentException e) {
            throw new InvalidLogin();
         }
         X509Certificate holder = token.getConfirmationCertificate();
         if (!token.isIssuedBy(stsCertificate) || !token.getExpirationTime().after(new Date())
               || !solutionUser.equals(token.getDelegateTo()) || holder == null || !Endpoint.caller().signedBy(holder)) {
            throw new InvalidLogin();
         }
         endpoint.login(token.getSubject());
      }

      @NoSession
      public void logout() {
         authorize();
         endpoint.logout();
      }
   }

   public final class ProfileManagerImpl {
      /** The kinds of resource the profiles of this service apply to. */
      private final String[] resourceTypes = { "STORAGE" };

      @NoSession
      public ResourceType[] fetchResourceType() {
         authorize();
         ResourceType[] result = new ResourceType[resourceTypes.length];
         for (int i = 0; i < result.length; i++) {
            result[i] = new ResourceType();
            result[i].setResourceType(resourceTypes[i]);
         }
         return result;
      }
   }
}
