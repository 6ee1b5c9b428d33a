/*
 * Connects to a lookup service endpoint, checks its certificate against one thumbprint, fetches
 * its ServiceContent and hands a stub built by a subclass to a block supplied by the caller. with
 * drives the sequence: vlsiConnect builds the client, getServiceContent asks the ServiceInstance
 * object for its content, getStub wraps that content, then the block's login runs before its run.
 * The client is shut down however the block ends. The URI, thumbprint and version class are fixed
 * at construction and reused, so each with call opens a fresh connection. Blocks either skip
 * authentication or, as AuthenticatedLsRunnable, attach a signing request context to the stub.
 */
package com.vmware.jvsl.lookupsvc.adapter;

import com.vmware.jvsl.lookupsvc.JvslLookupService;
import com.vmware.jvsl.lookupsvc.ServiceLookupException;
import com.vmware.jvsl.sessions.net.ExistingRequestContextProviderImpl;
import com.vmware.jvsl.sessions.net.SingleThumbprintVerifier;
import com.vmware.jvsl.util.HttpConfigurationFactory;
import com.vmware.jvsl.util.MoRef;
import com.vmware.vim.binding.lookup.ServiceContent;
import com.vmware.vim.binding.lookup.ServiceInstance;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.client.http.HttpClientConfiguration;
import com.vmware.vim.vmomi.client.http.HttpConfiguration;
import com.vmware.vim.vmomi.core.Stub;
import com.vmware.vim.vmomi.core.impl.RequestContextImpl;
import com.vmware.vim.vmomi.core.security.impl.SignInfoImpl;

import java.net.URI;
import java.security.PrivateKey;

/**
 * Base implementation of a lookup service adapter. Subclasses need to provide
 * access to the concrete VLSI service stub (e.g RegistrationService). The
 * stub is used through the generic "with" method, which opens a connection,
 * runs a block against the stub and shuts the connection down again.
 */
public abstract class LookupServiceBase<T> implements JvslLookupService {

   public static final String VMODL_PKG =
         "com.vmware.vim.binding.lookup";

   /**
    * Managed object id that getServiceContent uses to address the ServiceInstance root object.
    */
   public static final String SERVICE_INSTANCE_MOID = "ServiceInstance";

   /**
    * Connection parameters used for every call to "with".
    */
   protected final URI lsUri;
   /**
    * Passed, together with the host of lsUri, to a new SingleThumbprintVerifier on every
    * connection.
    */
   protected final String thumbprint;
   /**
    * Handed to Client.Factory.createClient as the client's version class on every connection.
    */
   protected final Class<?> versionCls;

   /**
    * Base constructor
    *
    * @param lsUri The LS URI to connect to
    * @param thumbprint The expected thumbprint of the LS server certificate
    * @param versionCls The version class of choice
    */
   public LookupServiceBase(URI lsUri, String thumbprint, Class<?> versionCls) {
      this.lsUri = lsUri;
      this.thumbprint = thumbprint;
      this.versionCls = versionCls;
   }

   @Override
   public URI getLsUri() {
      return lsUri;
   }
   @Override
   public String getThumbprint() {
      return thumbprint;
   }

   /**
    * To be implemented by the child class
    * @param conn Valid VLSI Connection
    * @param serviceContent ServiceContent of the connection
    * @return Nicer proxy to the ServiceContent object
    */
   abstract public T getStub(Client conn, ServiceContent serviceContent);

   /**
    * Runs a runnable against a connected instance of this class.
    * The runnable is given the chance to log in before it is run.
    *
    * @param r Block to execute
    * @return The return value of the block is returned
    */
   public <R> R with(LsRunnable<R, T> r) {
      // Connecting happens outside the try, so a failure here propagates directly and there is no
      // client to shut down.
      Client conn = vlsiConnect(lsUri, thumbprint, versionCls);
      try {
         // getServiceContent makes a remote call, so its failures are caught and wrapped below
         // just like those of the block.
         T stub = getStub(conn, getServiceContent(conn));
         // login always runs before run on the same stub, so an authenticated block's stub carries
         // its signing context for every call that run makes.
         r.login(stub);
         return r.run(stub);
      } catch (RuntimeException e) {
         // Unchecked exceptions pass through unchanged; only checked exceptions from getStub,
         // login or run are wrapped in ServiceLookupException.
         throw e;
      } catch (Exception e) {
         throw new ServiceLookupException(null, e);
      } finally {
         // Runs on success and on every exception, so no with call leaves an open client behind.
         conn.shutdown();
      }
   }

   /**
    * Retrieve the service content instance of the given client.
    *
    * @param conn Connection
    * @return ServiceContent of the connection
    */
   protected ServiceContent getServiceContent(Client conn) {
      // The reference names the ServiceInstance type with the fixed id, which is enough to build a
      // stub without any prior lookup.
      ManagedObjectReference siRef = new MoRef(ServiceInstance.class,
            SERVICE_INSTANCE_MOID);
      return conn.createStub(
            ServiceInstance.class, siRef).retrieveServiceContent();
   }

   /**
    * Creates a VLSI client for the given URI that only accepts a server
    * presenting the given thumbprint.
    *
    * @param uri URI to connect to
    * @param thumb Expected server thumbprint
    * @param version Version class of the client
    * @return The created client
    */
   protected Client vlsiConnect(URI uri, String thumb, Class<?> version) {
      HttpConfiguration httpConfig = HttpConfigurationFactory.Factory.
            createHttpConfiguration();
      httpConfig.setMaxConnections(2);
      // Ties the certificate check to the host of the URI being connected to and the expected
      // thumbprint.
      httpConfig.setThumbprintVerifier(
            new SingleThumbprintVerifier(uri.getHost(), thumb));
      HttpClientConfiguration config =
            HttpConfigurationFactory.Factory.createHttpClientConfiguration(
                  new ExistingRequestContextProviderImpl());
      config.setHttpConfiguration(httpConfig);
      return Client.Factory.createClient(uri, version, config);
   }

   /**
    * Sets a request context on the stub that signs requests with the given
    * private key and SAML token.
    *
    * @param stub Stub to authenticate
    * @param privateKey Key used for signing
    * @param token SAML token used for signing
    */
   protected static void login(Stub stub, PrivateKey privateKey, SamlToken token) {
      // Each login builds a new context that holds only the sign info and sets it on the stub for
      // its later requests.
      RequestContextImpl vlsiReqCtx = new RequestContextImpl();
      vlsiReqCtx.setSignInfo(new SignInfoImpl(privateKey, token));
      stub._setRequestContext(vlsiReqCtx);
   }

   /**
    * Base runnable carrying a lookup service stub. Does not provide
    * any authentication APIs.
    *
    * @param <R> Return type of the block
    * @param <T> Service type the block is working against
    */
   public abstract static class LsRunnable<R, T> {
      /**
       * Override me
       * @param svc Service stub
       * @return Result of the block
       */
      public abstract R run(T svc) throws Exception;

      /**
       * Override me
       * @param svc Service stub
       * @throws Exception
       */
      protected void login(T svc) throws Exception {
         // no authentication by default
      }
   }

   /**
    * Authenticated runnable carrying a lookup service stub.
    * Signs requests with the given private key and SAML token.
    *
    * @param <R> Return type of the block
    * @param <T> Service type the block is working against
    */
   public abstract static class AuthenticatedLsRunnable<R, T> extends LsRunnable<R, T> {

      /**
       * Both values are passed unchanged to the static login helper and are not checked for null
       * here.
       */
      protected final PrivateKey privateKey;
      protected final SamlToken token;

      /**
       *
       * @param privateKey Key used for signing
       * @param token SAML token used for signing
       */
      public AuthenticatedLsRunnable(PrivateKey privateKey, SamlToken token) {
         this.privateKey = privateKey;
         this.token = token;
      }

      /**
       * Login app context with supplied user credentials
       * @param svc Service stub
       * @throws Exception
       */
      @Override
      protected void login(T svc) throws Exception {
         // The cast requires the stub returned by getStub to implement Stub; otherwise a
         // ClassCastException is thrown, and with passes it through unchanged because it is a
         // RuntimeException.
         LookupServiceBase.login((Stub) svc, privateKey, token);
      }
   }
}
