/* Stand-in for the SSO server this project talks to (no vendor code): the principals it knows. */
package standin.sso;

import com.vmware.vim.binding.vim.fault.AlreadyExists;
import com.vmware.vim.sso.client.exception.AuthenticationFailedException;
import com.vmware.vim.sso.client.exception.PasswordExpiredException;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * The principals of SSO's local domain: the users of the accounts setting, with their passwords
 * (administrators), and the solution users registered since, with their certificates. A principal
 * is named "name", "name@domain" or "domain\name"; a user's name in the accounts setting may carry
 * its domain ("name@domain"). Settings: domain (default vsphere.local), expired (users whose
 * password has expired, comma-separated). Callers that change a principal hold the directory's lock.
 */
public class Directory {
   public static final String ADMINISTRATOR = "Administrator";
   private final String domain;
   private final List<Principal> principals = new ArrayList<>();

   public static final class Principal {
      /** As tokens and sessions name it. */
      public final String name;
      public final String localName;
      public final String domain;
      public String password;
      public boolean expired;
      public X509Certificate certificate;
      public String role;
      public final Set<String> wsTrustRoles = new HashSet<>();

      Principal(String name, String localName, String domain) {
         this.name = name;
         this.localName = localName;
         this.domain = domain;
      }
   }

   public Directory(Properties settings, Map<String, String> accounts) {
      domain = settings.getProperty("domain", "vsphere.local");
      Set<String> expired = new HashSet<>(Arrays.asList(settings.getProperty("expired", "").split("\\s*,\\s*")));
      for (Map.Entry<String, String> account : accounts.entrySet()) {
         String[] id = id(account.getKey());
         Principal user = new Principal(account.getKey(), id[0], id[1]);
         user.password = account.getValue();
         user.expired = expired.contains(account.getKey());
         user.role = ADMINISTRATOR;
         principals.add(user);
      }
   }

   public String getDomain() {
      return domain;
   }

   /** {local name, domain} of a name. */
   private String[] id(String name) {
      int at = name.lastIndexOf('@');
      int slash = name.indexOf('\\');
      return at > 0 ? new String[] { name.substring(0, at), name.substring(at + 1) }
            : slash > 0 ? new String[] { name.substring(slash + 1), name.substring(0, slash) } : new String[] { name, domain };
   }

   /** The principal of the name, or null. */
   public synchronized Principal find(String name) {
      if (name == null) {
         return null;
      }
      String[] id = id(name);
      return principals.stream().filter(p -> p.localName.equalsIgnoreCase(id[0]) && p.domain.equalsIgnoreCase(id[1]))
            .findFirst().orElse(null);
   }

   /** The user with this password, or null. */
   public synchronized Principal user(String name, String password) {
      Principal user = find(name);
      return user != null && password != null && password.equals(user.password) ? user : null;
   }

   /** The user with this password, unless it has expired. */
   public synchronized Principal signIn(String name, String password) {
      Principal user = user(name, password);
      if (user == null) {
         throw new AuthenticationFailedException("Wrong user name or password for " + name);
      }
      if (user.expired) {
         throw new PasswordExpiredException("The password of " + name + " has expired");
      }
      return user;
   }

   /** The solution user of the certificate, or null. */
   public synchronized Principal solutionUser(X509Certificate certificate) {
      return principals.stream().filter(p -> p.certificate != null && p.certificate.equals(certificate)).findFirst()
            .orElse(null);
   }

   public synchronized Principal addSolutionUser(String name, X509Certificate certificate) {
      if (find(name) != null || solutionUser(certificate) != null) {
         throw new AlreadyExists();
      }
      Principal solution = new Principal(name, name, domain);
      solution.certificate = certificate;
      principals.add(solution);
      return solution;
   }

   public synchronized void remove(Principal principal) {
      principals.remove(principal);
   }
}
