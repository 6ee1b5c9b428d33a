package com.vmware.jvsl.sessions.net;

import com.vmware.jvsl.sessions.db.repository.LocalServerRepository;
import com.vmware.jvsl.util.CertificateValidator;
import com.vmware.jvsl.util.exception.UnacceptableAlgException;
import com.vmware.vim.vmomi.client.http.ThumbprintVerifier;
import com.vmware.vim.vmomi.core.exception.CertificateValidationException;

import java.net.URL;
import java.security.cert.X509Certificate;

import javax.annotation.PostConstruct;
import javax.net.ssl.SSLException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Configurable;
import org.springframework.transaction.annotation.Transactional;

/**
 * This class checks the endpoint thumbprint based upon the
 * CertificateThumbprint of the response calculated by vmomi and the
 * thumbprints held in the HMS thumbprint cache. Thumbprint verification
 * matches only if the trust method of the local site is
 * {@link TrustMethod#CertificateThumbprint}.
 *
 */
@Configurable
public class HmsThumbprintVerifier extends SingleThumbprintVerifier {
   private TrustMethod trustMethod;

   @Autowired
   private ThumbprintCache hmsThumbprintCache;

   @Autowired
   private LocalServerRepository localServerRepository;

   public HmsThumbprintVerifier(final URL hostUrl,
         final String thumbprint) {
      super(hostUrl.getHost(), thumbprint);
   }

   public HmsThumbprintVerifier(final String hostName,
         final String thumbprint) {
      super(hostName, thumbprint);
   }

   // Reads the trust method of the local site within a read-only transaction
   @PostConstruct
   @Transactional(readOnly=true)
   private void setTrustMethod() {
      this.trustMethod = localServerRepository.getLocalSite().getTrustMethod();
   }

   @Override
   public void onSuccess(X509Certificate[] chain, String thumbprint,
         ThumbprintVerifier.Result checkSumResult, boolean trusted,
         boolean headerIpsMatchTarget) throws SSLException {
      try {
         if ( doVerification( chain, thumbprint, trusted ) ) {
            return;
         }
      }
      catch( SSLException e ) {
         // Ignored; fall back to the thumbprint cache check below
      }

      // Default fallback...
      try {
         CertificateValidator.verifySigAlg( chain[ 0 ] );
      }
      catch( UnacceptableAlgException e ) {
         throw new CertificateValidationException( "Unacceptable Signature Algorithm", chain, thumbprint, trusted, e );
      }

      String thumb = calculateThumbprint( thumbprint, chain );

      if ( !hmsThumbprintCache.hasThumbprint( CertificateThumbprint.fromString( thumbprint ) )
            && !hmsThumbprintCache.hasThumbprint( CertificateThumbprint.fromString( thumb ) ) ) {
         throw new CertificateValidationException( "Thumbprint mismatch", chain, thumbprint, trusted, null );
      }
   }

   /**
    * Matches depending on the trust method of the local site only.
    *
    * @return {@link ThumbprintVerifier.Result#MATCH} if the trust method is
    *         {@link TrustMethod#CertificateThumbprint} and
    *         {@link ThumbprintVerifier.Result#MISMATCH} otherwise.
    */
   @Override
   public synchronized ThumbprintVerifier.Result verify(final String candidateChecksum) {
      if (trustMethod == TrustMethod.CertificateThumbprint) {
         return ThumbprintVerifier.Result.MATCH;
      }
      return ThumbprintVerifier.Result.MISMATCH;
   }
}
