/*
 * Connects to a vCenter endpoint through VlsiRunnable, logs in with a VcLogin, and exposes the
 * service content and session to the closure. connect first configures HTTP through the login,
 * then opens the base connection and fetches the public and internal service content. It then
 * authenticates against the session manager named in that content. cleanup logs out before the
 * base cleanup.
 */
package com.vmware.jvsl.run;

import com.vmware.jvsl.util.VmodlVersions;
import com.vmware.vim.binding.vim.InternalServiceInstanceContent;
import com.vmware.vim.binding.vim.ServiceInstance;
import com.vmware.vim.binding.vim.ServiceInstanceContent;
import com.vmware.vim.binding.vim.SessionManager;
import com.vmware.vim.binding.vim.UserSession;
import com.vmware.vim.vmomi.client.http.HttpConfiguration;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;
import com.vmware.vim.vmomi.core.types.VmodlVersion;
import com.vmware.vim.vmomi.core.types.VmodlVersionMap;

import java.net.URI;
import java.util.Map;
import java.util.concurrent.Executor;

/**
 * A closure-like construct for running interactively against a VC instance
 */
public abstract class VcRunnable extends VlsiRunnable {
   /**
    * The endpoint URI always uses this fixed port. The port given to the constructors goes to the
    * login, where configure uses it for the proxy.
    */
   public static final int PROXY_ENDPOINT_PORT = 8089;
   protected VmodlVersionMap versionMap = VmodlVersionMap.Factory.getVmodlVersionMap();
   /**
    * Fields initialise in declaration order, so versionMap is set before this line reads from it.
    */
   protected VmodlVersion version = this.versionMap.getVersion(VmodlVersions.getVcVmodlVersion());

   protected VcLogin login;

   protected ServiceInstanceContent content;
   protected InternalServiceInstanceContent internalContent;

   protected UserSession session;

   protected static URI makeUri(String host) {
      return makeUri(host, PROXY_ENDPOINT_PORT);
   }

   public VcRunnable(String host, int port, String user, String pass) {
      super(makeUri(host));
      this.login = VcLogin.build(host, port, user, pass);
   }

   public VcRunnable(VcLogin login) {
      super(makeUri(login.getHost()));
      this.login = login;
   }

   public VcRunnable(String host, int port, String extKey, String keystore, String keystorePass, String keyPass, String keystoreAlias,
         String keystoreType) {
      super(makeUri(host));
      this.login = VcLogin.build(host, port, extKey, keystore, keystorePass, keyPass, keystoreAlias, keystoreType);
   }

   public VcRunnable(Map<String, String> args) {
      // The URI cannot be built until the map is parsed, and super must come first, so null is
      // passed up and uri is set afterwards.
      super(null);
      this.login = VcLogin.build(args);
      this.uri = makeUri(this.login.getHost());
   }

   @Override
   protected void connect(HttpConfiguration config, Executor executor) throws Exception {
      // The login's settings are applied to config before the base connection is made with it.
      this.login.configure(config);
      super.connect(config, executor);

      ServiceInstance vcSi = this.createStub(ServiceInstance.class, "ServiceInstance");
      Future<ServiceInstanceContent> fContent = new BlockingFuture<ServiceInstanceContent>();
      vcSi.getContent(fContent);
      this.content = fContent.get();

      Future<InternalServiceInstanceContent> fInternalContent = new BlockingFuture<InternalServiceInstanceContent>();
      vcSi.retrieveInternalContent(fInternalContent);
      this.internalContent = fInternalContent.get();

      // Authentication needs the session manager reference from content, so content must be
      // fetched before this step.
      SessionManager sm = this.client.createStub(SessionManager.class, this.content.getSessionManager());
      this.session = this.login.authenticate(sm);
   }

   @Override
   protected void cleanup() throws Exception {
      try {
         // The logout waits on its future. The finally block still runs the base cleanup when the
         // logout fails, or when a failed connect left no content to log out from.
         if (this.content != null) {
            SessionManager sm = this.client.createStub(SessionManager.class, this.content.getSessionManager());
            Future<Void> fLogout = new BlockingFuture<Void>();
            sm.logout(fLogout);
            fLogout.get();
         }
      } finally {
         super.cleanup();
      }
   }

   /**
    * Only delegates to withClient. The parameter type limits the closure to one that connects and
    * logs in through VcRunnable.
    */
   public static void withVc(VcRunnable closure) {
      withClient(closure);
   }

   public UserSession getSession() {
      return this.session;
   }

   public ServiceInstanceContent getContent() {
      return this.content;
   }

   public InternalServiceInstanceContent getInternalContent() {
      return this.internalContent;
   }

   public VcLogin getLogin() {
      return this.login;
   }
}
