/* Stand-in for the vAPI endpoint this project talks to (no vendor code): what the appliance serves at PATH. */
package standin.vapi;

import com.vmware.vapi.cis.authn.ProtocolFactory;
import com.vmware.vapi.std.errors.Unauthenticated;
import com.vmware.vcenter.svcaccountmgmt.PasswordTypes;
import com.vmware.vim.sso.client.impl.XmlToken;

import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import standin.Endpoint;
import standin.Endpoint.NoSession;
import standin.sso.Directory;
import standin.sts.Sts;

/**
 * The vAPI services, as the SDK stand-in's ProtocolFactory calls them: cis sessions, made for a
 * user by password or for the subject of a token of the appliance's STS (bearer, or holder-of-key
 * and signed), and deleted; and the password change of a service account, which needs a session of
 * that account and its current password, and gives a new password (no longer expired). Every other
 * operation needs a session; without one it fails with Unauthenticated.
 */
public final class Vapi {
   public static final String PATH = "/api";
   private static final String SESSION = "com.vmware.cis.session";
   private static final String PASSWORD = "com.vmware.vcenter.svcaccountmgmt.password";
   private final Endpoint endpoint = new Endpoint();
   private final Sts sts;
   private final Directory directory;
   /** The user of each session, by session id. */
   private final Map<String, String> sessions = new ConcurrentHashMap<>();
   private final SecureRandom random = new SecureRandom();

   public Vapi(Sts sts) {
      this.sts = sts;
      this.directory = sts.getDirectory();
      endpoint.register(ProtocolFactory.VAPI_TYPE, SESSION, this);
      endpoint.register(ProtocolFactory.VAPI_TYPE, PASSWORD, this);
   }

   public Endpoint getEndpoint() {
      return endpoint;
   }

   @NoSession
   public Object invoke(String operationId, Object[] input) {
      Endpoint.Caller caller = Endpoint.caller();
      Map<String, Object> context = caller.call.context;
      switch (caller.call.moId + "." + operationId) {
      case SESSION + ".create":
         String id = newSecret();
         sessions.put(id, signIn(context));
         return id.toCharArray();
      case SESSION + ".delete":
         sessions.remove(sessionId(context));
         return null;
      case PASSWORD + ".change":
         return change(sessions.get(sessionId(context)), (PasswordTypes.ChangeSpec) input[0]);
      default:
         throw new IllegalArgumentException("No operation " + operationId + " in " + caller.call.moId);
      }
   }

   /** The user of the password, or the subject of the token, the call carries. */
   private String signIn(Map<String, Object> context) {
      if (context.get(ProtocolFactory.USER) != null) {
         Directory.Principal user = directory.user((String) context.get(ProtocolFactory.USER),
               (String) context.get(ProtocolFactory.PASSWORD));
         if (user == null) {
            throw new Unauthenticated("Wrong user name or password");
         }
         return user.name;
      }
      XmlToken token = sts.callerToken();
      if (token == null) {
         throw new Unauthenticated("No credentials");
      }
      return token.getSubject();
   }

   private String sessionId(Map<String, Object> context) {
      String id = (String) context.get(ProtocolFactory.SESSION_ID);
      if (id == null || !sessions.containsKey(id)) {
         throw new Unauthenticated("No session");
      }
      return id;
   }

   private PasswordTypes.OutputSpec change(String sessionUser, PasswordTypes.ChangeSpec spec) {
      Directory.Principal account = directory.find(spec.getAccountName());
      synchronized (directory) {
         if (account == null || account != directory.find(sessionUser) || spec.getOldPassword() == null
               || !new String(spec.getOldPassword()).equals(account.password)) {
            throw new Unauthenticated("Not the account's session or password: " + spec.getAccountName());
         }
         PasswordTypes.OutputSpec output = new PasswordTypes.OutputSpec();
         account.password = newSecret();
         account.expired = false;
         output.setNewPassword(account.password.toCharArray());
         return output;
      }
   }

   private String newSecret() {
      byte[] bytes = new byte[18];
      random.nextBytes(bytes);
      return Base64.getUrlEncoder().encodeToString(bytes);
   }
}
