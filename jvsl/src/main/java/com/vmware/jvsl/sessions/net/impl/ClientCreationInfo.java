/*
 * Value holder for the inputs of client creation: the server URI, the versions URI, the thumbprint
 * verifier and the certificates. getClientContext in CreateVlsiClientFlow produces it, and each
 * later step receives it.
 */
package com.vmware.jvsl.sessions.net.impl;

import com.vmware.vim.vmomi.client.http.ThumbprintVerifier;

import java.net.URI;
import java.security.cert.X509Certificate;

public class ClientCreationInfo {
   private final URI serverUri;
   private final URI versionsUri;
   private final ThumbprintVerifier thumbprintVerifier;
   private final X509Certificate[] certificates;

   public ClientCreationInfo(URI serverUri, URI versionsUri, ThumbprintVerifier thumbprintVerifier,
         X509Certificate[] certificates) {
      this.serverUri = serverUri;
      this.versionsUri = versionsUri;
      this.thumbprintVerifier = thumbprintVerifier;
      this.certificates = certificates;
   }

   public URI getServerUri() {
      return serverUri;
   }

   public URI getVersionsUri() {
      return versionsUri;
   }

   public ThumbprintVerifier getThumbprintVerifier() {
      return thumbprintVerifier;
   }

   /**
    * The array is returned as stored, so a change made through it is seen by every other holder.
    */
   public X509Certificate[] getCertificates() {
      return certificates;
   }
}
