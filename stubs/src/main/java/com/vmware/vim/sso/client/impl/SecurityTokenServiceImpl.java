/* Stand-in for the vendor SDK (not served by any registry): written from this project's callers. */
package com.vmware.vim.sso.client.impl;

import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.sso.client.SecurityTokenService;
import com.vmware.vim.sso.client.SecurityTokenServiceConfig;
import com.vmware.vim.sso.client.TokenSpec;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.client.http.HttpClientConfiguration;
import com.vmware.vim.vmomi.client.http.HttpConfiguration;
import com.vmware.vim.vmomi.client.http.ThumbprintVerifier;
import com.vmware.vim.vmomi.core.Stub;
import com.vmware.vim.vmomi.core.impl.RequestContextImpl;
import com.vmware.vim.vmomi.core.security.impl.SignInfoImpl;

import java.net.URISyntaxException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Function;

/**
 * The STS client: each request is one call to the STS at the configured URL, over the transport,
 * trusting the server whose certificate is one of the connection's trusted certificates (the JDK's
 * trust store when there are none). With a holder-of-key configuration the call is signed with its
 * key. An issued token must be signed by one of the trusted root certificates, when given.
 */
public class SecurityTokenServiceImpl implements SecurityTokenService {
   private final SecurityTokenServiceConfig config;

   public SecurityTokenServiceImpl(SecurityTokenServiceConfig config) {
      this.config = config;
   }

   @Override
   public SamlToken acquireToken(String user, String password, TokenSpec spec) {
      return call(null, sts -> sts.issue(user, password, request(spec)));
   }

   @Override
   public SamlToken acquireTokenByCertificate(TokenSpec spec) {
      return call(null, sts -> sts.issueByCertificate(request(spec)));
   }

   @Override
   public SamlToken acquireTokenByToken(SamlToken token, TokenSpec spec) {
      return call(token, sts -> sts.issueByToken(request(spec)));
   }

   @Override
   public SamlToken renewToken(SamlToken token, long lifetimeSec) {
      return call(token, sts -> sts.renew(lifetimeSec));
   }

   private TokenService.TokenRequest request(TokenSpec spec) {
      TokenService.TokenRequest request = new TokenService.TokenRequest();
      request.lifetimeSec = spec.getTokenLifetime();
      request.renewable = spec.isRenewable();
      if (spec.getDelegationSpec() != null) {
         request.delegable = spec.getDelegationSpec().isDelegable();
         request.delegateTo = spec.getDelegationSpec().getDelegateTo();
      }
      if (config.getHolderOfKeyConfig() != null) {
         request.confirmation = config.getHolderOfKeyConfig().getCertificate();
      }
      return request;
   }

   private SamlToken call(SamlToken token, Function<TokenService, String> request) {
      HttpConfiguration http = HttpConfiguration.Factory.newInstance();
      X509Certificate[] serverCerts = config.getConnectionConfig().getTrustedCertificates();
      if (serverCerts != null && serverCerts.length > 0) {
         Set<String> trusted = new HashSet<>();
         for (X509Certificate cert : serverCerts) {
            trusted.add(sha1(cert));
         }
         http.setThumbprintVerifier(t -> trusted.contains(t.toUpperCase()) ? ThumbprintVerifier.Result.MATCH
               : ThumbprintVerifier.Result.MISMATCH);
      }
      HttpClientConfiguration clientConfig = HttpClientConfiguration.Factory.newInstance();
      clientConfig.setHttpConfiguration(http);
      Client client;
      try {
         client = Client.Factory.createClient(config.getConnectionConfig().getUrl().toURI(), null, clientConfig);
      } catch (URISyntaxException e) {
         throw new IllegalArgumentException("Bad STS URL " + config.getConnectionConfig().getUrl(), e);
      }
      try {
         TokenService sts = client.createStub(TokenService.class, "STSService");
         SecurityTokenServiceConfig.HolderOfKeyConfig hok = config.getHolderOfKeyConfig();
         if (hok != null) {
            RequestContextImpl context = new RequestContextImpl();
            context.setSignInfo(new SignInfoImpl(hok.getPrivateKey(), token));
            ((Stub) sts)._setRequestContext(context);
         }
         XmlToken issued = XmlToken.fromXml(request.apply(sts));
         X509Certificate[] roots = config.getTrustedRootCertificates();
         if (roots != null && roots.length > 0 && Arrays.stream(roots).noneMatch(issued::isIssuedBy)) {
            throw new SecurityException("The STS answered with a token no trusted certificate signed: " + issued);
         }
         return issued;
      } finally {
         client.shutdown();
      }
   }

   private static String sha1(X509Certificate cert) {
      try {
         StringBuilder sb = new StringBuilder();
         for (byte b : MessageDigest.getInstance("SHA-1").digest(cert.getEncoded())) {
            sb.append(sb.length() == 0 ? "" : ":").append(String.format("%02X", b));
         }
         return sb.toString();
      } catch (GeneralSecurityException e) {
         throw new IllegalArgumentException(e);
      }
   }
}
