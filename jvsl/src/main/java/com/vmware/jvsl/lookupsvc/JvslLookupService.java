/*
 * Read-only client contract for the Lookup Service: each method resolves one kind of registered
 * platform service to a PlatformService holding its URL, certificates and attributes.
 * LookupServiceAdapter implements it, and there a lookup that finds nothing throws
 * ServiceLookupException rather than returning null.
 */
package com.vmware.jvsl.lookupsvc;

import java.net.URI;
import java.util.List;

public interface JvslLookupService {
   /**
    * @return The Lookup Service URI
    */
   public URI getLsUri();

   /**
    * @return The Lookup Service TP
    */
   public String getThumbprint();

   /**
    * In LookupServiceAdapter, several matches still return a single service, preferring one in the
    * Lookup Service's own site when the criteria has no site.
    */
   public PlatformService findService(LookupCriteria criteria);

   /**
    * Lookup the internal SSO STS service
    */
   public PlatformService getStsEndpoint();

   /**
    * @return an Admin interface
    */
   public PlatformService getAdminEndpoint();

   /**
    * @return a Token Exchange Service interface
    */
   public PlatformService getTokenExchangeServiceEndpoint();

   /**
    * @return a Service Account Management Service interface
    */
   public PlatformService getServiceAccountManagementEndpoint();

   /**
    * Lookup a vCenter by it's UUID
    * @param uuid vc service id
    * @return vc PlatformService instance
    */
   public PlatformService getVcByUuid(String uuid);

   /**
    * @return a list of available vCenter instances registered in the Lookup
    *         Service.
    *
    */
   public List<PlatformService> findAllVcs();

   /**
    * @return the inventory service endpoint.
    */
   public PlatformService getInventoryServiceEndpoint();

   /**
    * @return the Virtual Infrastructure Lifecycle Manager service endpoint.
    */
   public PlatformService getVlcmEndpoint();
}
