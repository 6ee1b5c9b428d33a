/*
 * Holds a vCenter host and port plus one of three ways to start a session: user and password, an
 * extension certificate from a keystore, or a SAML token signed with a private key. A caller first
 * applies configure to the HTTP settings, then passes a SessionManager stub to authenticate to get
 * the UserSession. The build factories choose the subclass. The map variant chooses between
 * password and extension login based on which string arguments are present.
 */
package com.vmware.jvsl.run;

import com.vmware.jvsl.util.KeyStoreUtil;
import com.vmware.vim.binding.vim.SessionManager;
import com.vmware.vim.binding.vim.UserSession;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.vmomi.client.http.HttpConfiguration;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.core.Stub;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;
import com.vmware.vim.vmomi.core.impl.RequestContextImpl;
import com.vmware.vim.vmomi.core.security.impl.SignInfoImpl;

import java.security.KeyStore;
import java.security.PrivateKey;
import java.util.Map;

/**
 * A class for grouping authentication-related things. Particularly, it's useful to have in
 * order to differentiate how {@link VcRunnable} authenticates us--do we use user / pass,
 * extension or solution user authentication
 */
public abstract class VcLogin {
   /**
    * These are the keys build(Map) reads with no null check. A missing port makes Integer.parseInt
    * throw NumberFormatException.
    */
   protected static final String[] REQUIRED_ARGS = new String[] { "host", "port" };

   protected String host;
   protected int port;

   protected VcLogin(String host, int port) {
      this.host = host;
      this.port = port;
   }

   public String getHost() {
      return this.host;
   }

   public int getPort() {
      return this.port;
   }

   protected void configure(HttpConfiguration config) throws Exception {
      // The host and port are set as the client's default proxy with the http scheme; the endpoint
      // URI is set separately by VcRunnable.
      config.setDefaultProxy(this.host, this.port, "http");
   }

   protected abstract UserSession authenticate(SessionManager sm) throws Exception;

   public static VcLogin build(String host, int port, String user, String pass) {
      return new VcCredentialsLogin(host, port, user, pass);
   }

   public static VcLogin build(String host, int port, String extKey, String keystore, String keystorePass, String keyPass,
         String keystoreAlias, String keystoreType) {
      // The constructor takes keystoreType before keystoreAlias, the reverse of this method's
      // parameters, so the two are passed swapped to match.
      return new VcExtensionLogin(host, port, extKey, keystore, keystorePass, keyPass, keystoreType, keystoreAlias);
   }

   public static VcLogin build(String host, int port, SamlToken token, PrivateKey privateKey) {
      return new VcSolutionUserLogin(host, port, token, privateKey);
   }

   public static VcLogin build(Map<String, String> args) {
      String user = args.get("user");
      String pass = args.get("pass");
      String host = args.get("host");
      int port = Integer.parseInt(args.get("port"));

      // extkey takes precedence, and hmsextkey is read only when extkey is absent.
      String extKey = (args.get("extkey") == null) ? args.get("hmsextkey") : args.get("extkey");
      String keystore = args.get("keystore");
      String keystorePass = args.get("keystorepass");
      String keyPass = args.get("keypass");
      String keystoreAlias = args.get("keystorealias");
      String keystoreType = args.get("keystoretype");

      VcLogin login = null;
      // User and password win whenever both are present, even if keystore settings are also given.
      // keystoretype is the only optional extension setting.
      if (user != null && pass != null) {
         login = new VcCredentialsLogin(host, port, user, pass);
      } else if (extKey != null && keystore != null && keystorePass != null && keyPass != null && keystoreAlias != null) {
         if (keystoreType == null) {
            // The fallback is the keystore type configured for the JVM.
            keystoreType = KeyStore.getDefaultType();
         }

         login = new VcExtensionLogin(host, port, extKey, keystore, keystorePass, keyPass, keystoreType, keystoreAlias);
      } else {
         throw new IllegalArgumentException("Bad authentication info supplied. Either user/pass or keystore settings must be supplied.");
      }

      return login;
   }

   public static class VcCredentialsLogin extends VcLogin {
      protected String user;
      protected String pass;

      public VcCredentialsLogin(String host, int port, String user, String pass) {
         super(host, port);
         this.user = user;
         this.pass = pass;
      }

      @Override
      protected UserSession authenticate(SessionManager sm) throws Exception {
         // The login call delivers its result into the future, and get returns it or rethrows the
         // call's failure.
         Future<UserSession> fUS = new BlockingFuture<UserSession>();
         sm.login(this.user, this.pass, null, fUS);
         return fUS.get();
      }
   }

   public static class VcExtensionLogin extends VcLogin {
      protected String extKey;
      protected String keystore;
      protected String keystorePass;
      protected String keyPass;
      protected String keystoreType;
      protected String keystoreAlias;

      protected VcExtensionLogin(String host, int port, String extKey, String keystore, String keystorePass, String keyPass, String keystoreType,
            String keystoreAlias) {
         super(host, port);
         this.extKey = extKey;
         this.keystore = keystore;
         this.keystorePass = keystorePass;
         this.keyPass = keyPass;
         this.keystoreType = keystoreType;
         this.keystoreAlias = keystoreAlias;
      }

      @Override
      protected void configure(HttpConfiguration config) throws Exception {
         super.configure(config);
         // Selects which key in the keystore is used, with its password and type, then loads the
         // keystore file using the same type and the store password.
         config.getKeyStoreConfig().setKeyAlias(this.keystoreAlias);
         config.getKeyStoreConfig().setKeyPassword(this.keyPass);
         config.getKeyStoreConfig().setKeyStoreType(this.keystoreType);
         config.setKeyStore(KeyStoreUtil.loadKeystore(this.keystore, this.keystoreType, this.keystorePass));
      }

      @Override
      protected UserSession authenticate(SessionManager sm) throws Exception {
         Future<UserSession> fUS = new BlockingFuture<UserSession>();
         // No password is sent. The login relies on the keystore set up in configure, and the
         // extension key names the extension.
         sm.loginExtensionByCertificate(this.extKey, null, fUS);
         return fUS.get();
      }

      public String getExtKey() {
         return this.extKey;
      }

      public String getKeystore() {
         return this.keystore;
      }

      public String getKeystorePass() {
         return this.keystorePass;
      }

      public String getKeyPass() {
         return this.keyPass;
      }

      public String getKeystoreType() {
         return this.keystoreType;
      }

      public String getKeystoreAlias() {
         return this.keystoreAlias;
      }
   }

   public static class VcSolutionUserLogin extends VcLogin {
      protected SamlToken token;
      protected PrivateKey privateKey;

      protected VcSolutionUserLogin(String host, int port, SamlToken token, PrivateKey privateKey) {
         super(host, port);
         this.token = token;
         this.privateKey = privateKey;
      }

      @Override
      protected UserSession authenticate(SessionManager sm) throws Exception {
         // The private key and token are attached as signing information to a request context on
         // the stub, so the loginByToken request carries them.
         RequestContextImpl requestContext = new RequestContextImpl();
         requestContext.setSignInfo(new SignInfoImpl(this.privateKey, this.token));
         ((Stub) sm)._setRequestContext(requestContext);
         // Unlike the other logins, this one calls loginByToken directly and returns its result
         // without a future.
         return sm.loginByToken(null);
      }
   }
}
