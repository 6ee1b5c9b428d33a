/*
 * Declares a cache of certificate thumbprints that owners register and unregister and that callers
 * query by membership.
 */
package com.vmware.jvsl.sessions.net;

public interface ThumbprintCache {
   boolean registerThumbprint(CertificateThumbprint thumbprint, String owner);

   boolean unregisterThumbprint(CertificateThumbprint thumbprint, String owner);

   boolean hasThumbprint(CertificateThumbprint thumbprint);
}
