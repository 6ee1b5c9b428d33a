/* Stand-in for the vendor SDK (not served by any registry): written from this project's callers. */
package com.vmware.vim.binding.lookup;

import com.vmware.vim.binding.vmodl.DynamicData;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.wsdlName;

import java.net.URI;

/** The registrations of the services of a site, and their endpoints. */
@wsdlName("LookupServiceRegistration")
public interface ServiceRegistration extends ManagedObject {
   Info[] list(Filter filter);

   Info get(String serviceId);

   void set(String serviceId, SetSpec spec);

   String getSiteId();

   class Filter extends DynamicData {
      private static final long serialVersionUID = 1L;
      private String siteId;
      private String nodeId;
      private ServiceType serviceType;
      private EndpointType endpointType;

      public Filter() {
      }

      public Filter(String siteId, String nodeId, ServiceType serviceType, EndpointType endpointType) {
         this.siteId = siteId;
         this.nodeId = nodeId;
         this.serviceType = serviceType;
         this.endpointType = endpointType;
      }

      public String getSiteId() { return siteId; }
      public void setSiteId(String siteId) { this.siteId = siteId; }
      public String getNodeId() { return nodeId; }
      public void setNodeId(String nodeId) { this.nodeId = nodeId; }
      public ServiceType getServiceType() { return serviceType; }
      public void setServiceType(ServiceType serviceType) { this.serviceType = serviceType; }
      public EndpointType getEndpointType() { return endpointType; }
      public void setEndpointType(EndpointType endpointType) { this.endpointType = endpointType; }

      @Override
      public String toString() {
         return "Filter[site=" + siteId + ", node=" + nodeId + ", " + serviceType + ", " + endpointType + "]";
      }
   }

   class ServiceType extends DynamicData {
      private static final long serialVersionUID = 1L;
      private String product;
      private String type;

      public ServiceType() {
      }

      public ServiceType(String product, String type) {
         this.product = product;
         this.type = type;
      }

      public String getProduct() { return product; }
      public void setProduct(String product) { this.product = product; }
      public String getType() { return type; }
      public void setType(String type) { this.type = type; }

      @Override
      public String toString() {
         return "ServiceType[" + product + "/" + type + "]";
      }
   }

   class EndpointType extends DynamicData {
      private static final long serialVersionUID = 1L;
      private String protocol;
      private String type;

      public EndpointType() {
      }

      public EndpointType(String protocol, String type) {
         this.protocol = protocol;
         this.type = type;
      }

      public String getProtocol() { return protocol; }
      public void setProtocol(String protocol) { this.protocol = protocol; }
      public String getType() { return type; }
      public void setType(String type) { this.type = type; }

      @Override
      public String toString() {
         return "EndpointType[" + protocol + "/" + type + "]";
      }
   }

   class Info extends DynamicData {
      private static final long serialVersionUID = 1L;
      private String serviceId;
      private String siteId;
      private String nodeId;
      private String ownerId;
      private String serviceVersion;
      private String vendorNameResourceKey;
      private String vendorNameDefault;
      private String vendorProductInfoResourceKey;
      private String vendorProductInfoDefault;
      private Endpoint[] serviceEndpoints;
      private Attribute[] serviceAttributes;
      private String serviceNameResourceKey;
      private String serviceNameDefault;
      private String serviceDescriptionResourceKey;
      private String serviceDescriptionDefault;

      public String getServiceId() { return serviceId; }
      public void setServiceId(String serviceId) { this.serviceId = serviceId; }
      public String getSiteId() { return siteId; }
      public void setSiteId(String siteId) { this.siteId = siteId; }
      public String getNodeId() { return nodeId; }
      public void setNodeId(String nodeId) { this.nodeId = nodeId; }
      public String getOwnerId() { return ownerId; }
      public void setOwnerId(String ownerId) { this.ownerId = ownerId; }
      public String getServiceVersion() { return serviceVersion; }
      public void setServiceVersion(String serviceVersion) { this.serviceVersion = serviceVersion; }
      public String getVendorNameResourceKey() { return vendorNameResourceKey; }
      public void setVendorNameResourceKey(String vendorNameResourceKey) { this.vendorNameResourceKey = vendorNameResourceKey; }
      public String getVendorNameDefault() { return vendorNameDefault; }
      public void setVendorNameDefault(String vendorNameDefault) { this.vendorNameDefault = vendorNameDefault; }
      public String getVendorProductInfoResourceKey() { return vendorProductInfoResourceKey; }
      public void setVendorProductInfoResourceKey(String vendorProductInfoResourceKey) { this.vendorProductInfoResourceKey = vendorProductInfoResourceKey; }
      public String getVendorProductInfoDefault() { return vendorProductInfoDefault; }
      public void setVendorProductInfoDefault(String vendorProductInfoDefault) { this.vendorProductInfoDefault = vendorProductInfoDefault; }
      public Endpoint[] getServiceEndpoints() { return serviceEndpoints; }
      public void setServiceEndpoints(Endpoint[] serviceEndpoints) { this.serviceEndpoints = serviceEndpoints; }
      public Attribute[] getServiceAttributes() { return serviceAttributes; }
      public void setServiceAttributes(Attribute[] serviceAttributes) { this.serviceAttributes = serviceAttributes; }
      public String getServiceNameResourceKey() { return serviceNameResourceKey; }
      public void setServiceNameResourceKey(String serviceNameResourceKey) { this.serviceNameResourceKey = serviceNameResourceKey; }
      public String getServiceNameDefault() { return serviceNameDefault; }
      public void setServiceNameDefault(String serviceNameDefault) { this.serviceNameDefault = serviceNameDefault; }
      public String getServiceDescriptionResourceKey() { return serviceDescriptionResourceKey; }
      public void setServiceDescriptionResourceKey(String serviceDescriptionResourceKey) { this.serviceDescriptionResourceKey = serviceDescriptionResourceKey; }
      public String getServiceDescriptionDefault() { return serviceDescriptionDefault; }
      public void setServiceDescriptionDefault(String serviceDescriptionDefault) { this.serviceDescriptionDefault = serviceDescriptionDefault; }
   }

   class Endpoint extends DynamicData {
      private static final long serialVersionUID = 1L;
      private URI url;
      private EndpointType endpointType;
      private String[] sslTrust;

      public URI getUrl() { return url; }
      public void setUrl(URI url) { this.url = url; }
      public EndpointType getEndpointType() { return endpointType; }
      public void setEndpointType(EndpointType endpointType) { this.endpointType = endpointType; }
      public String[] getSslTrust() { return sslTrust; }
      public void setSslTrust(String[] sslTrust) { this.sslTrust = sslTrust; }
   }

   class Attribute extends DynamicData {
      private static final long serialVersionUID = 1L;
      private String key;
      private String value;

      public Attribute() {
      }

      public Attribute(String key, String value) {
         this.key = key;
         this.value = value;
      }

      public String getKey() { return key; }
      public void setKey(String key) { this.key = key; }
      public String getValue() { return value; }
      public void setValue(String value) { this.value = value; }
   }

   class SetSpec extends DynamicData {
      private static final long serialVersionUID = 1L;
      private String serviceVersion;
      private String vendorNameResourceKey;
      private String vendorNameDefault;
      private String vendorProductInfoResourceKey;
      private String vendorProductInfoDefault;
      private Endpoint[] serviceEndpoints;
      private Attribute[] serviceAttributes;
      private String serviceNameResourceKey;
      private String serviceNameDefault;
      private String serviceDescriptionResourceKey;
      private String serviceDescriptionDefault;

      public SetSpec() {
      }

      public SetSpec(String serviceVersion, String vendorNameResourceKey, String vendorNameDefault, String vendorProductInfoResourceKey, String vendorProductInfoDefault, Endpoint[] serviceEndpoints, Attribute[] serviceAttributes, String serviceNameResourceKey, String serviceNameDefault, String serviceDescriptionResourceKey, String serviceDescriptionDefault) {
         this.serviceVersion = serviceVersion;
         this.vendorNameResourceKey = vendorNameResourceKey;
         this.vendorNameDefault = vendorNameDefault;
         this.vendorProductInfoResourceKey = vendorProductInfoResourceKey;
         this.vendorProductInfoDefault = vendorProductInfoDefault;
         this.serviceEndpoints = serviceEndpoints;
         this.serviceAttributes = serviceAttributes;
         this.serviceNameResourceKey = serviceNameResourceKey;
         this.serviceNameDefault = serviceNameDefault;
         this.serviceDescriptionResourceKey = serviceDescriptionResourceKey;
         this.serviceDescriptionDefault = serviceDescriptionDefault;
      }

      public String getServiceVersion() { return serviceVersion; }
      public void setServiceVersion(String serviceVersion) { this.serviceVersion = serviceVersion; }
      public String getVendorNameResourceKey() { return vendorNameResourceKey; }
      public void setVendorNameResourceKey(String vendorNameResourceKey) { this.vendorNameResourceKey = vendorNameResourceKey; }
      public String getVendorNameDefault() { return vendorNameDefault; }
      public void setVendorNameDefault(String vendorNameDefault) { this.vendorNameDefault = vendorNameDefault; }
      public String getVendorProductInfoResourceKey() { return vendorProductInfoResourceKey; }
      public void setVendorProductInfoResourceKey(String vendorProductInfoResourceKey) { this.vendorProductInfoResourceKey = vendorProductInfoResourceKey; }
      public String getVendorProductInfoDefault() { return vendorProductInfoDefault; }
      public void setVendorProductInfoDefault(String vendorProductInfoDefault) { this.vendorProductInfoDefault = vendorProductInfoDefault; }
      public Endpoint[] getServiceEndpoints() { return serviceEndpoints; }
      public void setServiceEndpoints(Endpoint[] serviceEndpoints) { this.serviceEndpoints = serviceEndpoints; }
      public Attribute[] getServiceAttributes() { return serviceAttributes; }
      public void setServiceAttributes(Attribute[] serviceAttributes) { this.serviceAttributes = serviceAttributes; }
      public String getServiceNameResourceKey() { return serviceNameResourceKey; }
      public void setServiceNameResourceKey(String serviceNameResourceKey) { this.serviceNameResourceKey = serviceNameResourceKey; }
      public String getServiceNameDefault() { return serviceNameDefault; }
      public void setServiceNameDefault(String serviceNameDefault) { this.serviceNameDefault = serviceNameDefault; }
      public String getServiceDescriptionResourceKey() { return serviceDescriptionResourceKey; }
      public void setServiceDescriptionResourceKey(String serviceDescriptionResourceKey) { this.serviceDescriptionResourceKey = serviceDescriptionResourceKey; }
      public String getServiceDescriptionDefault() { return serviceDescriptionDefault; }
      public void setServiceDescriptionDefault(String serviceDescriptionDefault) { this.serviceDescriptionDefault = serviceDescriptionDefault; }
   }
}
