/*
 * Implements the common Lookup Service searches over a ServiceRegistration stub. Each public
 * no-argument method passes an LsRunnable to the inherited with, which supplies the stub, and the
 * runnable calls a stub-taking overload that lists registrations matching a
 * ServiceRegistration.Filter. findServices turns every matching Info into a PlatformService
 * through mkService, and findService narrows that list to one entry. The static filters are built
 * once, when the class loads, from LookupCriteria via toFilter.
 */
package com.vmware.jvsl.lookupsvc.adapter;

import com.vmware.jvsl.lookupsvc.LookupCriteria;
import com.vmware.jvsl.lookupsvc.PlatformService;
import com.vmware.jvsl.lookupsvc.ServiceLookupException;
import com.vmware.jvsl.sso.SsoCertHelper;
import com.vmware.vim.binding.lookup.ServiceContent;
import com.vmware.vim.binding.lookup.ServiceEndpoint;
import com.vmware.vim.binding.lookup.ServiceRegistration;
import com.vmware.vim.binding.lookup.version.version2;
import com.vmware.vim.vmomi.client.Client;

import java.net.URI;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A simple LookupService adapter class for supplying the most commonly
 * used search queries
 */
public class LookupServiceAdapter extends
      LookupServiceBase<ServiceRegistration> {

   private static final Logger log = LoggerFactory
         .getLogger(LookupServiceAdapter.class);

   /**
    * Product shared by the SSO, vCenter, inventory and HMS filters.
    */
   protected final static String CIS_PRODUCT = "com.vmware.cis";

   /**
    * STS filter: identity service type with a wsTrust endpoint of the SSO type. The admin filter
    * below differs only in protocol and endpoint type.
    */
   protected final static ServiceRegistration.Filter SSO_STS_FILTER = toFilter(new LookupCriteria(
         null, null, CIS_PRODUCT, "cs.identity",
         ServiceEndpoint.EndpointProtocol.wsTrust.toString(),
         "com.vmware.cis.cs.identity.sso"));

   protected final static ServiceRegistration.Filter SSO_ADMIN_FILTER = toFilter(new LookupCriteria(
         null, null, CIS_PRODUCT, "cs.identity",
         ServiceEndpoint.EndpointProtocol.vmomi.toString(),
         "com.vmware.cis.cs.identity.admin"));

   protected final static ServiceRegistration.Filter VC_FILTER = toFilter(new LookupCriteria(null,
         null, CIS_PRODUCT, "vcenterserver", "vmomi",
         "com.vmware.vim"));

   /**
    * The inventory filter asks for an http endpoint, while the token, service account and VLCM
    * filters below ask for vapi.json.https endpoints under their own products.
    */
   protected final static ServiceRegistration.Filter INVSVC = toFilter(new LookupCriteria(null,
         null, CIS_PRODUCT, "cs.inventory", "http", "com.vmware.cis.inventory"));

   protected final static ServiceRegistration.Filter TOKENSVC = toFilter(new LookupCriteria(null,
         null, "com.vmware.vcenter.tokenservice", "tokenservice",
         "vapi.json.https", "com.vmware.vcenter.tokenservice.vapi"));

   protected final static ServiceRegistration.Filter SVC_ACC_MGMT = toFilter(new LookupCriteria(
         null, null, "com.vmware.vcenter.svcaccountmgmt", "svcaccountmgmt",
         "vapi.json.https", "com.vmware.vcenter.svcaccountmgmt.vapi"));

   protected final static ServiceRegistration.Filter VLCM_FILTER = toFilter(new LookupCriteria(
         null, null, "com.vmware.vum", "client", "vapi.json.https",
         "com.vmware.vum.vapi"));

   /**
    * Leaves site, node and endpoint protocol null, so only product, service type and endpoint type
    * narrow the search.
    */
   protected static ServiceRegistration.Filter mkFilter(String svcType, String svcProduct,
         String type) {
      return toFilter(new LookupCriteria(null, null, svcProduct, svcType, null,
            type));
   }

   /**
    * Null criteria fields are copied into the Filter as null rather than replaced with defaults.
    */
   protected static ServiceRegistration.Filter toFilter(LookupCriteria criteria) {
      return new ServiceRegistration.Filter(criteria.getSite(), criteria.getNode(),
            new ServiceRegistration.ServiceType(
            criteria.getServiceProduct(), criteria.getServiceType()),
            new ServiceRegistration.EndpointType(criteria.getEndpointProtocol(),
                  criteria.getEndpointType()));
   }

   public LookupServiceAdapter(URI lsUri, String thumbprint) {
      // Hands the version2 binding class to the base class along with the URI and thumbprint.
      super(lsUri, thumbprint, version2.class);
   }

   @Override
   public ServiceRegistration getStub(Client conn,
         ServiceContent serviceContent) {
      // Base-class hook: builds a ServiceRegistration stub on the given client for the managed
      // object reference held in the ServiceContent.
      return conn.createStub(ServiceRegistration.class,
            serviceContent.getServiceRegistration());
   }

   public PlatformService findService(final LookupCriteria criteria) {
      return with(new LsRunnable<PlatformService, ServiceRegistration>() {
         public PlatformService run(ServiceRegistration svc) throws Exception {
            // Converts the criteria on every call rather than caching a filter; the result follows
            // findService's single-match rules.
            return findService(svc, toFilter(criteria));
         }
      });
   }

   public PlatformService getStsEndpoint() {
      return with(new LsRunnable<PlatformService, ServiceRegistration>() {
         public PlatformService run(ServiceRegistration svc) throws Exception {
            return getStsEndpoint(svc);
         }
      });
   }

   public PlatformService getAdminEndpoint() {
      return with(new LsRunnable<PlatformService, ServiceRegistration>() {
         public PlatformService run(ServiceRegistration svc) throws Exception {
            return getAdminEndpoint(svc);
         }
      });
   }

   public PlatformService getTokenExchangeServiceEndpoint() {
      return with(new LsRunnable<PlatformService, ServiceRegistration>() {
         public PlatformService run(ServiceRegistration svc) throws Exception {
            return getTokenExchangeServiceEndpoint(svc);
         }
      });
   }

   public PlatformService getServiceAccountManagementEndpoint() {
      return with(new LsRunnable<PlatformService, ServiceRegistration>() {
         public PlatformService run(ServiceRegistration svc) throws Exception {
            return getServiceAccountManagementEndpoint(svc);
         }
      });
   }

   public PlatformService getVcByUuid(final String uuid) {
      return with(new LsRunnable<PlatformService, ServiceRegistration>() {
         public PlatformService run(ServiceRegistration svc) throws Exception {
            // Fetches the registration by id rather than by filter. mkService then picks its first
            // endpoint with protocol vmomi and type com.vmware.vim, and throws if it has none.
            ServiceRegistration.Info vc = svc.get(uuid);
            return mkService(vc, "vmomi", "com.vmware.vim");
         }
      });
   }

   public List<PlatformService> findAllVcs() {
      return with(new LsRunnable<List<PlatformService>, ServiceRegistration>() {
         public List<PlatformService> run(ServiceRegistration svc)
               throws Exception {
            return findAllVcs(svc);
         }
      });
   }

   public PlatformService getInventoryServiceEndpoint() {
      return with(new LsRunnable<PlatformService, ServiceRegistration>() {
         @Override
         public PlatformService run(ServiceRegistration svc) throws Exception {
            final List<PlatformService> services = findAllInvsvc(svc);
            // Takes the first inventory service in list order, without the same-site preference
            // that findService applies.
            if (services == null || services.isEmpty()) {
               throw new ServiceLookupException(
                     "Could not locate Inventory Service API endpoint");
            }
            return services.get(0);
         }
      });
   }
   public PlatformService getVlcmEndpoint() {
      return with(new LsRunnable<PlatformService, ServiceRegistration>() {
         @Override
         public PlatformService run(ServiceRegistration svc) throws Exception {
            return getVlcmEndpoint(svc);
         }
      });
   }
   
   /*
    * ServiceRegistration api operations
    */
   public PlatformService getStsEndpoint(ServiceRegistration svc) {
      // These overloads all go through findService, so each throws when nothing matches and picks
      // one entry when several do.
      return findService(svc, SSO_STS_FILTER);
   }

   public PlatformService getAdminEndpoint(ServiceRegistration svc) {
      return findService(svc, SSO_ADMIN_FILTER);
   }

   public PlatformService getTokenExchangeServiceEndpoint(ServiceRegistration svc) {
      return findService(svc, TOKENSVC);
   }

   public PlatformService getServiceAccountManagementEndpoint(ServiceRegistration svc) {
      return findService(svc, SVC_ACC_MGMT);
   }

   public PlatformService getVlcmEndpoint(ServiceRegistration svc) {
      return findService(svc, VLCM_FILTER);
   }

   public PlatformService findService(ServiceRegistration svc,
         ServiceRegistration.Filter criteria) {
      List<PlatformService> services = findServices(svc, criteria);

      if (services == null || services.isEmpty()) {
         throw new ServiceLookupException("No matches found for criteria: "
               + criteria);
      }

      PlatformService service = services.get(0);

      if (services.size() > 1) {
         // Without a site in the criteria, prefer a service in the LS's own site
         if (criteria.getSiteId() == null) {
            // Example: with matches in sites A, B and B and the stub reporting site B, the second
            // entry is chosen. If no match is in site B, or the filter names a site, the first
            // entry stays.
            service = services
                  .stream()
                  .filter(s -> s.getViSite() != null
                        && s.getViSite().equals(svc.getSiteId()))
                  .findFirst().orElse(services.get(0));
         }
         // The warning is logged for every multi-match, whichever branch chose the service.
         log.warn("Multiple results returned for criteria: " + criteria + "\n"
               + ". Using: " + service);
      }
      return service;
   }

   protected List<PlatformService> findServices(ServiceRegistration svc,
         ServiceRegistration.Filter criteria) {
      // findRawServices turns a null array into an empty list, so both a null result and no
      // matches end in the not-found exception.
      List<ServiceRegistration.Info> services = findRawServices(svc, criteria);

      if (services == null || services.isEmpty()) {
         throw new ServiceLookupException("Service not found: " + criteria);
      }

      List<PlatformService> result = new ArrayList<PlatformService>();
      ServiceRegistration.EndpointType wanted = criteria.getEndpointType();
      for (ServiceRegistration.Info service : services) {
         // One registration may list several endpoints (SSO: STS and admin), so mkService takes the
         // one of the protocol and type the filter asks for; without them, the first.
         result.add(wanted == null ? mkService(service, null, null)
               : mkService(service, wanted.getProtocol(), wanted.getType()));
      }

      return result;
   }

   public List<ServiceRegistration.Info> findRawServices(ServiceRegistration svc,
         ServiceRegistration.Filter criteria) {
      try {
         // Returns a fixed-size list backed by the array, so callers must not add or remove
         // entries.
         ServiceRegistration.Info[] services = svc.list(criteria);
         if (services == null) {
            return Collections.emptyList();
         }
         return Arrays.asList(services);
      } catch (RuntimeException rx) {
         throw rx;
      } catch (Exception e) {
         throw new ServiceLookupException("LookupService search failure", e);
      }
   }

   public List<PlatformService> findAllVcs(ServiceRegistration svc) {
      return findServices(svc, VC_FILTER);
   }

   public List<PlatformService> findAllInvsvc(ServiceRegistration svc) {
      return findServices(svc, INVSVC);
   }

   /**
    * Find a raw LS Info entry for the given serviceId
    */
   public ServiceRegistration.Info findByServiceId(final String serviceId) {
      // Returns the raw Info without conversion, so no endpoint or certificate check is applied.
      return with(new LsRunnable<ServiceRegistration.Info, ServiceRegistration>() {
         public ServiceRegistration.Info run(ServiceRegistration svc) throws Exception {
            return svc.get(serviceId);
         }
      });
   }

   protected static PlatformService mkService(ServiceRegistration.Info svc, String endpointProtocol, String endpointType) {
      ServiceRegistration.Endpoint[] endpoints = svc.getServiceEndpoints();

      // A registration with no endpoints is rejected before any matching.
      if (endpoints == null || endpoints.length < 1) {
         throw new ServiceLookupException("No endpoints found for service "
               + svc);
      }

      ServiceRegistration.Endpoint point = null;
      // When either value is given, the first endpoint matching every non-null value wins, and a
      // null value matches any endpoint. When both are null, the first endpoint is taken
      // unconditionally.
      if (endpointProtocol != null || endpointType != null) {
         for (ServiceRegistration.Endpoint endpoint : endpoints) {
            if ((endpointProtocol == null || endpointProtocol
                  .equals(endpoint.getEndpointType().getProtocol()))
                  && (endpointType == null || endpointType.equals(endpoint
                        .getEndpointType().getType()))) {
               point = endpoint;
               break;
            }
         }
      } else {
         point = endpoints[0];
      }

      // Only reachable after a search in which no endpoint matched the given protocol and type.
      if (point == null) {
         throw new ServiceLookupException("Cannot find endpoint for protocol "
               + endpointProtocol + " and/or type " + endpointType
               + " in service " + svc.getServiceId());
      }

      X509Certificate[] certs;
      try {
         // A missing SSL trust gives an empty certificate array rather than null; parse failures
         // in SsoCertHelper become ServiceLookupException.
         certs = (point.getSslTrust() == null) ? new X509Certificate[0]
               : SsoCertHelper.getCerts(point.getSslTrust());
      } catch (CertificateException e) {
         throw new ServiceLookupException("Could not parse certificate", e);
      }

      Map<String, String> attributes = new HashMap<>();
      if (svc.getServiceAttributes() != null) {
         // A later attribute with a duplicate key overwrites the earlier one; null attributes
         // leave the map empty.
         for (ServiceRegistration.Attribute attr : svc.getServiceAttributes()) {
            attributes.put(attr.getKey(), attr.getValue());
         }
      }

      // The service's default name becomes the PlatformService name, which HmsPlatformService
      // later parses, and the chosen endpoint's URL becomes its URI.
      return new PlatformService(svc.getServiceId(),
            svc.getServiceNameDefault(), svc.getSiteId(), svc.getNodeId(),
            svc.getOwnerId(), svc.getServiceVersion(), point.getUrl(), certs, attributes);
   }

}
