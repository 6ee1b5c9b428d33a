/*
 * Wraps a Lookup Service registration whose name packs an HMS UUID and a vCenter UUID, and parses
 * both out when it is built. mkHmsServiceName builds the same format, so a name it produces parses
 * back into the two UUIDs as long as neither UUID contains the separator.
 */
package com.vmware.jvsl.lookupsvc;

import java.net.URI;
import java.security.cert.X509Certificate;
import java.util.Map;

public class HmsPlatformService extends PlatformService {
   
   final protected static String HMS_NAME_PREFIX = "vrms-";
   final protected static String HMS_NAME_SEPARATOR = "--";
   
   final protected String hmsUuid;
   final protected String vcUuid;
   
   public HmsPlatformService(PlatformService svc) {
      this(svc.getId(), svc.getName(), svc.getViSite(), svc.getNodeId(),
            svc.getOwnerId(), svc.getVersion(), svc.getUri(), svc.getCerts(),
            svc.getAttributes());
   }
   
   public HmsPlatformService(String id, String name, String viSite,
         String nodeId, String ownerId, String version, URI uri,
         X509Certificate[] certs, Map<String, String> attributes) {
      super(id, name, viSite, nodeId, ownerId, version, uri, certs, attributes);
      // Parsing happens in the constructor, so a registration whose name is not in the prefixed
      // two-part form fails to construct and throws ServiceLookupException.
      String [] terms = parseName();
      this.hmsUuid = terms[0];
      this.vcUuid = terms[1];
   }

   public static String mkHmsServiceName(String hmsUuid, String vcUuid) {
      return HMS_NAME_PREFIX + hmsUuid + HMS_NAME_SEPARATOR + vcUuid;
   }

   protected final String [] parseName() {
      ServiceLookupException fault = new ServiceLookupException("Could not parse hmsServiceName: " + name);

      if (!name.startsWith(HMS_NAME_PREFIX)) {
         throw fault;
      }

      String hmsServiceName = name.substring(HMS_NAME_PREFIX.length());
      // Example: "vrms-abc--def" becomes "abc--def" and splits into {"abc", "def"}. "vrms-abc--"
      // yields only {"abc"} because split drops trailing empty strings, so it is rejected, as is a
      // name with two separators.
      String [] terms = hmsServiceName.split(HMS_NAME_SEPARATOR);
      if (terms.length != 2) {
         throw fault;
      }
      
      return terms;
   }
   
   public String getHmsUuid() {
      return hmsUuid;
   }

   public String getVcUuid() {
      return vcUuid;
   }


   @Override
   public String toString() {
      return super.toString() +
            ", hmsUuid: " + hmsUuid + 
            ", vcUuid: " + vcUuid;
   }

}
