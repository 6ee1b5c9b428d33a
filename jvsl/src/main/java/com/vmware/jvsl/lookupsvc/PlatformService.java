/*
 * One service registered in the Lookup Service: its ids, owner and version, the URI of the chosen
 * endpoint, that endpoint's SSL trust certificates and the registration's attributes.
 */
package com.vmware.jvsl.lookupsvc;

import com.vmware.jvsl.sessions.net.CertificateThumbprint;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.security.cert.X509Certificate;
import java.util.Map;

public class PlatformService {
   protected final String id;
   protected final String name;
   protected final String viSite;
   protected final String nodeId;
   protected final String ownerId;
   protected final String version;
   protected final URI uri;
   protected final X509Certificate[] certs;
   /**
    * The fields keep the array and map references that were passed in, and the getters return
    * those same objects, so any later change to them shows through this service.
    */
   protected final Map<String, String> attributes;

   public PlatformService(String id, String name, String viSite, String nodeId, String ownerId, String version,
         URI uri, X509Certificate[] certs, Map<String, String> attributes) {
      this.id = id;
      this.name = name;
      this.viSite = viSite;
      this.nodeId = nodeId;
      this.ownerId = ownerId;
      this.version = version;
      this.uri = uri;
      this.certs = certs;
      this.attributes = attributes;
   }

   public String getId() {
      return id;
   }

   public String getName() {
      return name;
   }

   public String getViSite() {
      return viSite;
   }

   public String getNodeId() {
      return nodeId;
   }

   public String getOwnerId() {
      return ownerId;
   }

   public String getVersion() {
      return version;
   }

   public URI getUri() {
      return uri;
   }

   /**
    * URI.toURL throws MalformedURLException when no handler exists for the scheme, and
    * IllegalArgumentException when the URI is not absolute.
    */
   public URL getUrl() throws MalformedURLException {
      return uri.toURL();
   }

   public X509Certificate[] getCerts() {
      return certs;
   }

   public Map<String, String> getAttributes() {
      return attributes;
   }

   /**
    * @return the SHA-256 thumbprint of the endpoint's first certificate, or null without one
    */
   public String getThumbprint() {
      // Only certs[0] is hashed, so the other certificates in the array never affect the result. A
      // null array and an empty array both give null.
      return (certs == null || certs.length == 0) ? null : CertificateThumbprint.fromCertificate(certs[0]).toString();
   }

   @Override
   public String toString() {
      // The certificates and the attributes are left out of the text.
      return "id: " + id + ", name: " + name + ", site: " + viSite + ", node: " + nodeId + ", owner: " + ownerId
            + ", version: " + version + ", uri: " + uri;
   }
}
