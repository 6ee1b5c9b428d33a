/*
 * Performs administrative work against an SSO admin endpoint: reading the issuer signing
 * certificates, registering a solution user, and deleting a solution user or a local principal.
 * Each public operation has two forms. One opens its own short-lived connection through with; the
 * other reuses a Client the caller supplies. Both delegate to a protected Impl method, and checked
 * failures are wrapped in SsoException. Write operations first call getAdminServiceContent, which
 * logs the session in with a SAML token, and then create management stubs from the content it
 * returns. Registration also visits each listed VC through VcRunnable.with to grant the new
 * principal a permission on that VC's root folder.
 */
package com.vmware.jvsl.sso;

import com.vmware.jvsl.lookupsvc.PlatformService;
import com.vmware.jvsl.sessions.net.ExistingRequestContextProviderImpl;
import com.vmware.jvsl.sessions.net.SingleThumbprintVerifier;
import com.vmware.jvsl.util.CertificateValidator;
import com.vmware.jvsl.util.HttpConfigurationFactory;
import com.vmware.jvsl.util.KeyStoreUtil;
import com.vmware.jvsl.util.MoRef;
import com.vmware.vim.binding.sso.PrincipalId;
import com.vmware.vim.binding.sso.SessionManager;
import com.vmware.vim.binding.sso.admin.ConfigurationManagementService;
import com.vmware.vim.binding.sso.admin.PrincipalManagementService;
import com.vmware.vim.binding.sso.admin.RoleManagementService;
import com.vmware.vim.binding.sso.admin.ServiceContent;
import com.vmware.vim.binding.sso.admin.ServiceInstance;
import com.vmware.vim.binding.sso.admin.SolutionDetails;
import com.vmware.vim.binding.sso.version.version2;
import com.vmware.vim.binding.vim.AuthorizationManager;
import com.vmware.vim.binding.vim.ServiceInstanceContent;
import com.vmware.vim.binding.vim.fault.AuthMinimumAdminPermission;
import com.vmware.vim.binding.vim.fault.NotFound;
import com.vmware.vim.binding.vim.fault.UserNotFound;
import com.vmware.vim.binding.vim.version.version8;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.client.http.HttpClientConfiguration;
import com.vmware.vim.vmomi.client.http.HttpConfiguration;
import com.vmware.vim.vmomi.core.Stub;
import com.vmware.vim.vmomi.core.impl.RequestContextImpl;
import com.vmware.vim.vmomi.core.security.impl.SignInfoImpl;

import java.net.URI;
import java.net.URISyntaxException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SsoAdminService
{
   private static final Logger          log                            = LoggerFactory.getLogger( SsoAdminService.class );
   public static final String           SSO_VMODL_PACKAGE              = "com.vmware.vim.binding.sso";
   /**
    * Role id placed in the permission that createSolutionUserImpl grants on each VC root folder.
    */
   public static final int              ADMIN_ROLE_ID                  = -1;
   /**
    * Upper bound on setEntityPermissions attempts per VC while the new user is reported as not
    * found; with the delay below, this allows about 300 seconds of waiting.
    */
   private static final int             SET_VC_PERMISSION_RETRIES      = 300;
   /**
    * Pause in milliseconds between those attempts, passed to Thread.sleep.
    */
   private static final long            SET_VC_PERMISSION_RETRY_DELAY  = 1000;
   /**
    * Lookup entry for the SSO admin endpoint; with takes its URI and the first of its certificates
    * from here.
    */
   protected final PlatformService      ssoAdmin;

   public SsoAdminService( final PlatformService ssoAdmin )
   {
      this.ssoAdmin = ssoAdmin;
   }

   public PlatformService getSsoAdmin()
   {
      return ssoAdmin;
   }

   /**
    * Opens a fresh client bound to version2 for the SSO admin endpoint, hands it to r and returns
    * r's result unchanged. The client is shut down afterwards even when r throws.
    */
   public <R> R with( final SsoAdminRunnable<R> r )
   {
      final KeyStore ks;
      try
      {
         // Only the first certificate goes into the trust store. An empty certificate array or a
         // keystore failure surfaces as SsoException before any connection is created.
         ks = KeyStoreUtil.createKeystore( this.ssoAdmin.getCerts()[0] );
      }
      catch ( final Exception e )
      {
         throw new SsoException( e );
      }

      final HttpConfiguration httpConfig = HttpConfigurationFactory.Factory.createHttpConfiguration();
      httpConfig.setTrustStore( ks );
      httpConfig.setMaxConnections( 2 );

      final HttpClientConfiguration config = HttpConfigurationFactory.Factory
            .createHttpClientConfiguration( new ExistingRequestContextProviderImpl() );
      config.setHttpConfiguration( httpConfig );

      final Client conn = Client.Factory.createClient( this.ssoAdmin.getUri(), version2.class, config );

      try
      {
         return r.run( conn );
      }
      finally
      {
         conn.shutdown();
      }
   }

   public X509Certificate[] getSigningCerts()
   {
      // Opens its own connection through with; use the Client overload to reuse one.
      return with( new SsoAdminRunnable<X509Certificate[]>()
      {
         @Override
         public X509Certificate[] run( final Client conn )
         {
            return SsoAdminService.this.getSigningCerts( conn );
         }
      } );
   }

   /**
    * Reads the issuer certificates without calling getAdminServiceContent first. It looks up the
    * admin service instance by its fixed reference, fetches its content and queries the
    * configuration management service. Decoding failures from SsoCertHelper become SsoException.
    */
   public X509Certificate[] getSigningCerts( final Client conn )
   {

      final ManagedObjectReference siRef = new MoRef( ServiceInstance.class, "SsoAdminServiceInstance" );
      final ServiceInstance si = conn.createStub( ServiceInstance.class, siRef );
      final ServiceContent sic = si.retrieveServiceContent();
      final ConfigurationManagementService cms = conn.createStub( ConfigurationManagementService.class,
            sic.getConfigurationManagementService() );

      try
      {
         return SsoCertHelper.getCerts( cms.getIssuersCertificates() );
      }
      catch ( final CertificateException e )
      {
         throw new SsoException( e );
      }
   }

   public void createSolutionUser( final SamlToken bearerToken, final SolutionUserRegistrationSpec user )
   {
      with( new SsoAdminRunnable<Void>()
      {
         @Override
         public Void run( final Client conn )
         {
            SsoAdminService.this.createSolutionUser( conn, bearerToken, user );
            return null;
         }
      } );
   }

   public void createSolutionUser( final Client conn, final SamlToken bearerToken,
         final SolutionUserRegistrationSpec user )
   {
      try
      {
         // Any exception from the Impl is wrapped in SsoException, including RuntimeExceptions
         // raised inside the VC callbacks and SsoException itself.
         createSolutionUserImpl( conn, bearerToken, user );
      }
      catch ( final Exception e )
      {
         throw new SsoException( e );
      }
   }

   /**
    * The steps run in this order: log in through getAdminServiceContent with the bearer token,
    * create the local solution user, give it the GuestUser role and the ActAsUser WS-Trust role,
    * then grant permissions on each VC. The user's PrincipalId must exist before any role or VC
    * permission can name it.
    */
   protected void createSolutionUserImpl( final Client conn, final SamlToken bearerToken,
         final SolutionUserRegistrationSpec user ) throws Exception
   {
      // No private key is passed, so this login uses only the bearer token.
      final ServiceContent content = this.getAdminServiceContent( conn, null, bearerToken );

      // Create solution user
      final SolutionDetails details = new SolutionDetails( user.getDescription(),
            CertificateValidator.toBase64( user.getSolutionCert() ) );
      final PrincipalManagementService principalMgr = conn.createStub( PrincipalManagementService.class,
            content.getPrincipalManagementService() );
      // The returned PrincipalId supplies the domain and name used later to build the VC principal
      // string.
      final PrincipalId principalId = principalMgr.createLocalSolutionUser( user.getUsername(), details );

      // Assign appropriate SSO roles
      final RoleManagementService roleMgr = conn.createStub( RoleManagementService.class,
            content.getRoleManagementService() );
      roleMgr.setRole( principalId, RoleManagementService.Role.GuestUser.name() );
      roleMgr.grantWSTrustRole( principalId, RoleManagementService.WSTrustRole.ActAsUser.name() );

      // Grant the solution user admin access on each VC
      if ( user.getVcs() != null )
      {
         for ( final SolutionUserRegistrationSpec.Vc vc : user.getVcs() )
         {
            VcRunnable.with( vc.getAddress(),
                  vc.getPort(),
                  vc.getThumbprint(),
                  bearerToken,
                  new VcRunnable()
                  {
                     @Override
                     public void run( final Client vcConn, final ServiceInstanceContent content )
                     {
                        final AuthorizationManager am = vcConn.createStub( AuthorizationManager.class,
                              content.getAuthorizationManager() );
                        final AuthorizationManager.Permission permission = new AuthorizationManager.Permission(
                              null,
                              principalId.getDomain() + "\\" +principalId.getName(),
                              false,
                              ADMIN_ROLE_ID,
                              true );
                        final AuthorizationManager.Permission[] permissions = { permission };
                        // The new user may not be visible to VC yet, so retry while it is not found
                        for ( int i = 0; i < SET_VC_PERMISSION_RETRIES; i++ )
                        {
                           try
                           {
                              am.setEntityPermissions( content.getRootFolder(), permissions );
                           }
                           catch ( final UserNotFound e )
                           {
                              // Still not visible after the last attempt: the VC got no permission
                              if ( i == SET_VC_PERMISSION_RETRIES - 1 )
                              {
                                 throw new RuntimeException( e );
                              }
                              try
                              {
                                 Thread.sleep( SET_VC_PERMISSION_RETRY_DELAY );
                              }
                              catch ( final InterruptedException ie )
                              {
                                 // An interruption during the wait stops the whole registration,
                                 // including any VCs not yet visited.
                                 throw new RuntimeException( ie );
                              }
                              continue;
                           }
                           catch ( final NotFound e )
                           {
                              throw new RuntimeException( e );
                           }
                           catch ( final AuthMinimumAdminPermission e )
                           {
                              throw new RuntimeException( e );
                           }
                           // Reached only when setEntityPermissions returned normally.
                           break;
                        }
                     }
                  } );
         }
      }
   }

   /**
    * Uses sts for both the login key and the token; see deleteSolutionUserImpl.
    */
   public void deleteSolutionUser( final HokStsService sts )
   {
      with( new SsoAdminRunnable<Void>()
      {
         @Override
         public Void run( final Client conn )
         {
            SsoAdminService.this.deleteSolutionUser( conn, sts );
            return null;
         }
      } );
   }

   public void deleteSolutionUser( final Client conn, final HokStsService sts )
   {
      try
      {
         deleteSolutionUserImpl( conn, sts );
      }
      catch ( final Exception e )
      {
         throw new SsoException( e );
      }
   }

   /**
    * Deletes the caller's own solution user. The login is signed with the private key and token
    * from sts, and deleteSelfSolutionUser takes no name, so the user removed is the one identified
    * by that login.
    */
   protected void deleteSolutionUserImpl( final Client conn, final HokStsService sts ) throws Exception
   {
      final ServiceContent content = this.getAdminServiceContent( conn, sts.getPrivateKey(), sts.getToken() );
      final PrincipalManagementService principalMgr = conn.createStub( PrincipalManagementService.class,
            content.getPrincipalManagementService() );
      principalMgr.deleteSelfSolutionUser();
   }

   public void deleteLocalPrincipal( final String principal, final SamlToken bearerToken )
   {
      with( new SsoAdminRunnable<Void>()
      {
         @Override
         public Void run( final Client conn )
         {
            SsoAdminService.this.deleteLocalPrincipal( conn, principal, bearerToken );
            return null;
         }
      } );
   }

   public void deleteLocalPrincipal( final Client conn, final String principal, final SamlToken bearerToken )
   {
      try
      {
         deleteLocalPrincipalImpl( conn, principal, bearerToken );
      }
      catch ( final Exception e )
      {
         throw new SsoException( e );
      }
   }

   /**
    * Logs in with the bearer token and no private key, then removes the named local principal
    * through the principal management service.
    */
   protected void deleteLocalPrincipalImpl( final Client conn, final String principal,
         final SamlToken bearerToken ) throws Exception
   {
      final ServiceContent content = this.getAdminServiceContent( conn, null, bearerToken );
      final PrincipalManagementService principalMgr = conn.createStub( PrincipalManagementService.class,
            content.getPrincipalManagementService() );
      principalMgr.deleteLocalPrincipal( principal );
   }

   /**
    * Callback that with runs on a connection it shuts down once run returns, so the Client must
    * not be kept past run.
    */
   public static interface SsoAdminRunnable<R>
   {
      public R run( final Client conn );
   }

   public static abstract class VcRunnable
   {
      public static void with( final String address, final int port, final String vcThumbprint,
            final SamlToken token, final VcRunnable r )
      {
         final HttpConfiguration httpConfig = HttpConfigurationFactory.Factory.createHttpConfiguration();
         httpConfig.setThumbprintVerifier( new SingleThumbprintVerifier( address, vcThumbprint ) );
         httpConfig.setMaxConnections( 2 );
         httpConfig.setDefaultProxy( address, port, "http" );

         final HttpClientConfiguration config = HttpConfigurationFactory.Factory
               .createHttpClientConfiguration( new ExistingRequestContextProviderImpl() );
         config.setHttpConfiguration( httpConfig );

         final URI vcUri;
         try
         {
            vcUri = new URI( "https://sdkTunnel:8089" );
         }
         catch ( final URISyntaxException e )
         {
            throw new SsoException( e );
         }
         final Client conn = Client.Factory.createClient( vcUri, version8.class, config );

         try
         {
            // Create a request context for VC login using VLSI credentials
            final RequestContextImpl vlsiReqCtx = new RequestContextImpl();
            // No private key is given, so this VC login relies on the token alone.
            vlsiReqCtx.setSignInfo( new SignInfoImpl( null, token ) );

            final ManagedObjectReference siRef = new MoRef(
                  com.vmware.vim.binding.vim.ServiceInstance.class,
                  "ServiceInstance" );
            final com.vmware.vim.binding.vim.ServiceInstance vcSi = conn.createStub(
                  com.vmware.vim.binding.vim.ServiceInstance.class,
                  siRef );

            // Content is fetched before login; its session manager reference is used here, and r
            // uses it later for the root folder and authorization manager.
            final ServiceInstanceContent content = vcSi.getContent();

            final com.vmware.vim.binding.vim.SessionManager sm = conn.createStub(
                  com.vmware.vim.binding.vim.SessionManager.class,
                  content.getSessionManager() );
            ( (Stub) sm )._setRequestContext( vlsiReqCtx );
            try
            {
               sm.loginByToken( null );
            }
            catch ( final Exception e )
            {
               throw new SsoException( e );
            }

            try
            {
               // r runs with this same client and content; its exceptions propagate once logout
               // has been attempted.
               r.run( conn, content );
            }
            finally
            {
               try
               {
                  sm.logout();
               }
               catch ( final Exception e )
               {
                  log.warn( "Could not logout from VC", e );
               }
            }
         }
         finally
         {
            conn.shutdown();
         }
      }

      public abstract void run( final Client conn, final ServiceInstanceContent content );
   }

   /**
    * Looks up the admin service instance and creates a session manager stub whose request context
    * is signed with privateKey and token. It logs in before returning the content, and callers
    * then create management stubs from that content on the same conn. privateKey is null for
    * bearer-token callers and set only by deleteSolutionUserImpl.
    */
   protected ServiceContent getAdminServiceContent( final Client conn, final PrivateKey privateKey,
         final SamlToken token )
   {

      // Same fixed instance reference as getSigningCerts.
      final ManagedObjectReference siRef = new MoRef( ServiceInstance.class, "SsoAdminServiceInstance" );
      final ServiceInstance si = conn.createStub( ServiceInstance.class, siRef );
      final ServiceContent sic = si.retrieveServiceContent();

      // Create a request context for admin login using VLSI credentials

      final RequestContextImpl vlsiReqCtx = new RequestContextImpl();
      vlsiReqCtx.setSignInfo( new SignInfoImpl( privateKey, token ) );

      final SessionManager sessionMgr = conn.createStub( SessionManager.class, sic.getSessionManager() );
      ( (Stub) sessionMgr )._setRequestContext( vlsiReqCtx );
      sessionMgr.login();

      return sic;
   }
}
