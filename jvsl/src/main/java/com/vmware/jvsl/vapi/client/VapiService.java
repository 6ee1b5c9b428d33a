/*
 * Wraps one vAPI HTTP connection and one shared StubConfiguration, so every stub made through
 * createStub follows the current authentication state. The constructor sets the socket timeout and
 * trust store, opens the connection, and starts the configuration with the caller's login security
 * context plus a retry policy. On the first Unauthenticated error from a call that is not using a
 * session, that policy calls login. login creates a session, switches the shared configuration to
 * the session context and drops the policy; logout reverses both steps. close logs out when a
 * session exists and then always disconnects.
 */
package com.vmware.jvsl.vapi.client;

import com.vmware.cis.Session;
import com.vmware.jvsl.lookupsvc.PlatformService;
import com.vmware.jvsl.util.KeyStoreUtil;
import com.vmware.vapi.bindings.Service;
import com.vmware.vapi.bindings.StubConfiguration;
import com.vmware.vapi.bindings.StubFactory;
import com.vmware.vapi.bindings.client.InvocationConfig;
import com.vmware.vapi.bindings.client.RetryPolicy;
import com.vmware.vapi.cis.authn.ProtocolFactory;
import com.vmware.vapi.cis.authn.SecurityContextFactory;
import com.vmware.vapi.core.ExecutionContext;
import com.vmware.vapi.core.ExecutionContext.SecurityContext;
import com.vmware.vapi.protocol.HttpConfiguration;
import com.vmware.vapi.protocol.ProtocolConnection;
import com.vmware.vapi.security.SessionSecurityContext;
import com.vmware.vapi.std.errors.Unauthenticated;
import com.vmware.vim.sso.client.SamlToken;

import java.net.MalformedURLException;
import java.security.KeyStore;
import java.security.PrivateKey;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates stub factory and manages session
 */
public class VapiService implements AutoCloseable {
  private static final Logger log = LoggerFactory.getLogger(VapiService.class);

  /**
   * Value in seconds, read on each constructor call and multiplied by 1000 because setSoTimeout
   * takes milliseconds, so 15 becomes 15000.
   */
  private static int SOCKET_TIMEOUT_IN_SEC = 15;

  /** HttpConnection source */
  private final ProtocolConnection connection;
  /** Stub source, derived from connection */
  private final StubFactory stubFactory;
  /** Security context used to log in and restored after logout */
  private final SecurityContext loginContext;

  private final String serviceUrl;

  /**
   * login and logout change this object's security context and retry policy in place rather than
   * replacing it, so getStubConfiguration always returns the same instance.
   */
  private final StubConfiguration stubConfiguration;

  /** Created after login, cleared after logout */
  private char[] sessionId;

  public static VapiService createWithTokenAuth(PlatformService platformService, SamlToken token, PrivateKey privateKey){
    return createService(platformService, SecurityContextFactory.createSamlSecurityContext(token, privateKey));
  }

  public static VapiService createWithUserPassAuth(PlatformService platformService, String user, String password){
    // A null password throws NullPointerException here, before any connection is attempted.
    return createService(platformService, SecurityContextFactory.createUserPassSecurityContext(user, password.toCharArray()));
  }

  /**
   * Both failure paths log the cause and rethrow it as IllegalArgumentException, so callers see
   * one exception type for a bad endpoint or bad certificates.
   */
  private static VapiService createService(PlatformService platformService, SecurityContext securityContext){
    // Get VAPI URL
    String serviceEndpointUrl;
    try {
      serviceEndpointUrl = platformService.getUrl().toString();
    } catch (MalformedURLException e) {
      log.error("Failed to create vapi service", e);
      throw new IllegalArgumentException("Invalid service url");
    }
    // Create a Keystore for server certificate
    KeyStore serviceTrustStore;
    try {
      // Only the first certificate is trusted; an empty array throws inside this try and is
      // reported as an invalid truststore.
      serviceTrustStore = KeyStoreUtil.createKeystore(platformService.getCerts()[0]);
    } catch (Exception e) {
      log.error("Failed to create vapi service", e);
      throw new IllegalArgumentException("Invalid service truststore");
    }

    return new VapiService(serviceEndpointUrl, serviceTrustStore, securityContext);
  }

  /**
   * Creates service instance with SSL hostname verification enabled
   * @param serviceEndpointUrl
   * @param serviceTrustStore custom trust store for SSL
   * @param securityContext used for session login and other calls
   */
  public VapiService(String serviceEndpointUrl, KeyStore serviceTrustStore, SecurityContext securityContext) {
    // The three-argument form always keeps hostname verification on.
    this(serviceEndpointUrl, serviceTrustStore, securityContext, false);
  }

  /**
   * Creates service instance
   * @param serviceEndpointUrl
   * @param serviceTrustStore custom trust store for SSL
   * @param securityContext used for session login and other calls
   * @param disableHostnameVerification false - SSL hostname verification is enabled, true - disabled
   */
  public VapiService(
      String serviceEndpointUrl, KeyStore serviceTrustStore, SecurityContext securityContext, boolean disableHostnameVerification) {

    // Create and configure the PROTOCOL connection and other configuration
    // properties
    final ProtocolFactory protocolFactory = new ProtocolFactory();
    final com.vmware.vapi.protocol.HttpConfiguration.Builder httpConfigBuilder =
        new com.vmware.vapi.protocol.HttpConfiguration.Builder();
    // Example of setting up a protocol level configuration property
    httpConfigBuilder.setSoTimeout(SOCKET_TIMEOUT_IN_SEC * 1000);

    // Certificate setup
    final HttpConfiguration.SslConfiguration.Builder sslConfigBuilder = new HttpConfiguration.SslConfiguration.Builder();
    // Setup the trusted certificates
    sslConfigBuilder.setTrustStore(serviceTrustStore);

    // Example of setting up HTTPS hostname verification disabling
    // !!! The usage of this option is strongly discouraged !!!
    if (disableHostnameVerification) {
      // This is the only branch that turns off the hostname check, and the three-argument
      // constructor never reaches it.
      sslConfigBuilder.disableHostnameVerification();
    }

    // Set the ssl config to the HTTP config builder
    final com.vmware.vapi.protocol.HttpConfiguration httpConfig = httpConfigBuilder.setSslConfiguration(sslConfigBuilder
        .getConfig()).getConfig();

    // Get the connection
    serviceUrl = serviceEndpointUrl;
    connection = protocolFactory.getHttpConnection(serviceUrl, null, httpConfig);

    // Create stub factory
    stubFactory = new StubFactory(connection.getApiProvider());
    
    //Create stub configuration using the login security context
    loginContext = securityContext;
    // The login context is also kept in its own field so that logout can put it back after a
    // session context has replaced it.
    stubConfiguration = new StubConfiguration(this.loginContext);

    //Add retry policy that logins and retries if session is not authenticated
    stubConfiguration.setRetryPolicy(getRetryWithSessionPolicy(this));

    // serviceUrl is assigned above, so toString already has a URL when this is logged.
    log.info("Created {}", this);
  }

  /**
   * Create new stub for service class that carries vapi context, use instead of calling {@link StubFactory#createStub(Class, StubConfiguration)}
   * @param <T> service class type
   * @param serviceClass class of the service
   * @return stub with VapiService's stub configuration
   */
  public <T extends Service> T createStub(Class<T> serviceClass){
    // Every stub made here shares the one stubConfiguration.
    return stubFactory.createStub(serviceClass, stubConfiguration);
  }

  @Override
  public void close() throws Exception {
    if (connection != null) {
      try {
        // A logout failure is logged and swallowed, and the finally block still disconnects.
        logout();
      } catch (Exception e){
        log.error("Failed to logout {}", this, e);
      } finally {
        connection.disconnect();  
      }
      
      log.debug("Disconnected {}", this);
    }
  }

  public StubFactory getStubFactory(){
    return stubFactory;
  }

  /**
   * Gets stub configuration holding current state of login - session/user credentials
   */
  public StubConfiguration getStubConfiguration(){
    return stubConfiguration;
  }

  /**
   * @return true if logged in, false if not
   */
  private boolean isLoggedIn(){
    // Login state is tracked only through sessionId being non-null.
    if (sessionId != null)
      return true;
    return false;
  }

  /**
   * Log in and switch to session context
   */
  public synchronized void login() {
    // login and logout both lock this instance, so when several stubs fail at once, only the first
    // retry creates a session. Later callers find sessionId already set and return.
    if (isLoggedIn()){
      log.debug("Already logged in {}", this);
      return;
    }
    log.debug("Logging in {}", this);
    // The session is created with the stored login credentials passed directly per call, not
    // through stubConfiguration, which may already hold other state.
    final ExecutionContext ctx = new ExecutionContext(loginContext);

    Session session = getStubFactory().createStub(Session.class);
    // If create throws, sessionId stays null and the configuration is untouched, so the retry
    // policy remains for the next call.
    sessionId = session.create(new InvocationConfig(ctx));

    //switch to session security context, and remove retry on session error
    stubConfiguration.setSecurityContext(SecurityContextFactory.createSessionSecurityContext(sessionId));
    // The policy would skip session-context calls anyway, so keeping it after login adds nothing.
    stubConfiguration.setRetryPolicy(null);
    log.info("Logged in {}", this);
  }

  /**
   * Log out and switch to user credentials context
   */
  public synchronized void logout() {
    if (!isLoggedIn()){
      log.debug("Already logged out {}", this);
      return;
    }
    log.debug("Logging out {}", this);
    final ExecutionContext ctx = new ExecutionContext(
        SecurityContextFactory.createSessionSecurityContext(sessionId));
    Session session = getStubFactory().createStub(Session.class);
    // If delete throws, sessionId stays set and the configuration keeps the session context. close
    // only logs that failure before disconnecting.
    session.delete(new InvocationConfig(ctx));
    sessionId = null;
    //switch to original security before session is created, and restore baseline retry policy
    stubConfiguration.setSecurityContext(this.loginContext);
    // A new policy instance is built for this service, matching what the constructor installs.
    stubConfiguration.setRetryPolicy(getRetryWithSessionPolicy(this));
    log.info("Logged out {}", this);
  }

  /**
   * Creates a brief human readable string describing the service
   */
  @Override
  public String toString() {
    final StringBuilder sb = new StringBuilder();
    sb.append("vapi");
    sb.append("(");
    // The identity hash in hex tells apart two services on the same URL, giving the form
    // vapi(hex)@url.
    sb.append(Integer.toHexString(hashCode()));
    sb.append(")@");
    sb.append(serviceUrl);
    return sb.toString();
  }

  /**
   * Creates retry policy that on {@link Unauthenticated} errors calls {@link VapiService#login()} and retries
   * once with the session created by login.
   * @return policy for given {@link VapiService}
   */
  private static RetryPolicy getRetryWithSessionPolicy(VapiService vapiService) {
    return new RetryPolicy() {
      @Override
      public RetrySpec onInvocationError(
          RuntimeException e, RetryContext ctx, int invocationAttempt) {
        RetrySpec result = null;
        final ExecutionContext execCtx = ctx.getExecutionContext();
        final SecurityContext secCtx = execCtx.retrieveSecurityContext();

        // A retry happens only on the first attempt, only for Unauthenticated, and only when the
        // failed call did not already use a session. After login the retried call carries the
        // session context, so a second Unauthenticated error cannot trigger another login, and the
        // loop stops.
        if (e instanceof Unauthenticated && (invocationAttempt == 0) && !(secCtx instanceof SessionSecurityContext)) {
          String opMsg = ctx.getServiceId() + ":" + ctx.getOperationId()
              + ":" + ctx.getInput();
          log.warn("Retrying with session {} at {}", opMsg, vapiService);
          try {
            vapiService.login();
            final ExecutionContext execCtxToUse = new ExecutionContext(
                null, vapiService.getStubConfiguration().getSecurityContext());
            result = new RetrySpec(new InvocationConfig(execCtxToUse));
          } catch (Exception fe) {
            // When login fails, result stays null, which is the same value returned whenever no
            // retry applies.
            log.error("Failed retry {} at {}", opMsg, vapiService, fe);
          }
        }
        return result;
      };
    };
  }

}
