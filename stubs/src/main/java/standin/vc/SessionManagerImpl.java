/* Stand-in for the VC server this project talks to (no vendor code): its logins. */
package standin.vc;

import com.vmware.vim.binding.vim.Extension;
import com.vmware.vim.binding.vim.UserSession;
import com.vmware.vim.binding.vim.fault.InvalidLogin;
import com.vmware.vim.sso.client.impl.XmlToken;

import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import standin.Certificates;
import standin.Endpoint;
import standin.Endpoint.NoSession;
import standin.sts.Sts;

public class SessionManagerImpl {
   private final Endpoint endpoint;
   private final Map<String, String> accounts;
   private final ExtensionManagerImpl extensions;
   private final Sts sts;

   public SessionManagerImpl(Endpoint endpoint, Map<String, String> accounts, ExtensionManagerImpl extensions, Sts sts) {
      this.endpoint = endpoint;
      this.accounts = new HashMap<>(accounts);
      this.extensions = extensions;
      this.sts = sts;
   }

   @NoSession
   public UserSession login(String userName, String password, String locale) {
      if (password == null || !password.equals(accounts.get(userName))) {
         InvalidLogin fault = new InvalidLogin();
         fault.setMessage("Wrong user name or password for " + userName);
         throw fault;
      }
      return endpoint.login(userName);
   }

   /** The TLS client certificate must have a thumbprint that the extension lists for its servers. */
   @NoSession
   public UserSession loginExtensionByCertificate(String extensionKey, String locale) {
      Extension extension = extensions.findExtension(extensionKey);
      X509Certificate[] chain = Endpoint.caller().certificates;
      if (extension == null || extension.getServer() == null || chain == null || chain.length == 0) {
         throw new InvalidLogin();
      }
      Set<String> own = Set.of(plain(Certificates.thumbprint(chain[0], "SHA-1")),
            plain(Certificates.thumbprint(chain[0], "SHA-256")));
      if (Arrays.stream(extension.getServer()).map(Extension.ServerInfo::getServerThumbprint).filter(Objects::nonNull)
            .noneMatch(t -> own.contains(plain(t)))) {
         throw new InvalidLogin();
      }
      return endpoint.login(extensionKey);
   }

   /** The call must carry a token of the appliance's STS (Sts.callerToken); its subject logs in. */
   @NoSession
   public UserSession loginByToken(String locale) {
      XmlToken token = sts.callerToken();
      if (token == null) {
         throw new InvalidLogin();
      }
      return endpoint.login(token.getSubject());
   }

   /** Makes the caller's session one of the given user, who must have an account, in the given locale. */
   public UserSession impersonateUser(String userName, String locale) {
      if (!accounts.containsKey(userName)) {
         throw new InvalidLogin();
      }
      UserSession session = endpoint.login(userName);
      session.setLocale(locale);
      return session;
   }

   public void logout() {
      endpoint.logout();
   }

   public boolean sessionIsActive(String sessionID, String userName) {
      return endpoint.isActive(sessionID, userName);
   }

   private static String plain(String thumbprint) {
      return thumbprint.replace(":", "").toUpperCase(Locale.ROOT);
   }
}
