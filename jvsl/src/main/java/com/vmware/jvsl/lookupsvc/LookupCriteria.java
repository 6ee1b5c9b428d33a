/*
 * Immutable holder for Lookup Service search criteria. LookupServiceAdapter.toFilter copies site
 * and node directly, product and type into the ServiceType, and protocol and endpoint type into
 * the EndpointType of a ServiceRegistration.Filter.
 */
package com.vmware.jvsl.lookupsvc;

/**
 * A convenience class, representing the  criteria which can be used for a
 * LookupService search. The "*Product" parameters fill the "product"
 * attribute of {@code ServiceRegistration.ServiceType}
 *
 * null parameters are ignored.
 */
public class LookupCriteria {
   /**
    * When a search returns several matches and this is null, the adapter prefers a match in the
    * Lookup Service's own site.
    */
   final protected String site;
   final protected String node;
   final protected String serviceProduct;
   final protected String serviceType;

   /**
    * Endpoint fields narrow which registrations match; they are copied into the filter's
    * EndpointType, paired as protocol then type.
    */
   final protected String endpointProtocol;
   final protected String endpointType;

   /**
    * Main constructor
    */
   public LookupCriteria(String site, String node, String serviceProduct,
         String serviceType, String endpointProtocol, String endpointType) {
      this.site = site;
      this.node = node;
      this.serviceProduct = serviceProduct;
      this.serviceType = serviceType;
      this.endpointProtocol = endpointProtocol;
      this.endpointType = endpointType;
   }

   /**
    * Minimum parameters
    */
   public LookupCriteria(String site, String serviceType,
         String endpointProtocol) {
      // Leaves node, product and endpoint type null, so they do not narrow the search.
      this(site, null, null, serviceType, endpointProtocol, null);
   }

   public String getSite() {
      return site;
   }

   public String getNode() {
      return node;
   }

   public String getServiceProduct() {
      return serviceProduct;
   }

   public String getServiceType() {
      return serviceType;
   }

   public String getEndpointProtocol() {
      return endpointProtocol;
   }

   public String getEndpointType() {
      return endpointType;
   }

   @Override
   public String toString() {
      return "LookupCriteria [site=" + site + ", node=" + node
            + ", serviceProduct=" + serviceProduct + ", serviceType="
            + serviceType + ", endpointProtocol=" + endpointProtocol
            + ", endpointType=" + endpointType + "]";
   }
}
