/*
 * Extends the general adapter with HMS lookups. Every HMS query lists all registrations matching
 * one fixed filter and wraps each as an HmsPlatformService that parses its UUIDs from the name;
 * the list is then filtered in memory by vCenter or HMS UUID. The class also updates an existing
 * registration by copying its Info into a SetSpec through an authenticated call.
 */
package com.vmware.jvsl.lookupsvc.adapter;

import com.vmware.jvsl.lookupsvc.HmsLookupService;
import com.vmware.jvsl.lookupsvc.HmsPlatformService;
import com.vmware.jvsl.lookupsvc.LookupCriteria;
import com.vmware.jvsl.lookupsvc.PlatformService;
import com.vmware.jvsl.lookupsvc.ServiceLookupException;
import com.vmware.vim.binding.lookup.ServiceRegistration;
import com.vmware.vim.binding.lookup.fault.EntryNotFoundFault;
import com.vmware.vim.binding.vmodl.fault.InvalidArgument;
import com.vmware.vim.binding.vmodl.fault.SecurityError;
import com.vmware.vim.sso.client.SamlToken;

import java.net.URI;
import java.security.PrivateKey;
import java.util.ArrayList;
import java.util.List;

/**
 * A LookupService adapter like {@link LookupServiceAdapter}, with some
 * convenience functions for HMS related lookups.<br>
 *
 * <br>
 * The {@link HmsLookupService#findHmsRegistrations()} method search the
 * LookupService for a list of all (multi-VC) HMS registrations. Given that, you
 * can search for a subset of registrations by associated vCenter id using
 * {@link HmsLookupService#findHmsRegistrationsByVcUuid(String)}.
 */
public class HmsLookupServiceAdapter extends LookupServiceAdapter implements
      HmsLookupService {

   public static final String HMS_ENDPOINT_TYPE = "com.vmware.vim.hms";

   public static final String HMS_DESCRIPTION = "Virtual machine replication management and monitoring service";

   /**
    * Matches registrations of the cis product with service type com.vmware.vr.vrms and a vmomi
    * endpoint of type HMS_ENDPOINT_TYPE, in any site or node.
    */
   protected final static ServiceRegistration.Filter HMS_FILTER = toFilter(new LookupCriteria(null, null,
         CIS_PRODUCT, "com.vmware.vr.vrms", "vmomi",
         HMS_ENDPOINT_TYPE));
   

   public HmsLookupServiceAdapter(URI lsUri, String thumbprint) {
      super(lsUri, thumbprint);
   }

   public List<HmsPlatformService> findHmsRegistrations() {
      return with(new LsRunnable<List<HmsPlatformService>, ServiceRegistration>() {
         public List<HmsPlatformService> run(ServiceRegistration svc) throws Exception {
            // findServices throws when nothing matches, so with no HMS registered this throws
            // instead of returning an empty list. One badly named registration also makes the
            // whole call throw while its HmsPlatformService is constructed.
            final List<PlatformService> services = findServices(svc, HMS_FILTER);
            final List<HmsPlatformService> result = new ArrayList<HmsPlatformService>(services.size());
            for (PlatformService service : services) {
               result.add(new HmsPlatformService(service));
            }
            return result;
         }
      });
   }

   public HmsPlatformService findHmsRegistrationByVcUuid(final String vcUuid) {
      final List<HmsPlatformService> services = findHmsRegistrationsByVcUuid(vcUuid);
      // Rejects both zero and several matches, so callers get exactly one registration or a
      // ServiceLookupException.
      if (services.size() != 1) {
         throw new ServiceLookupException(
               "The HMS service search did not return exactly one match.");
      }
      return services.get(0);
   }

   // There should be exactly 1 HMS per vCenter
   public List<HmsPlatformService> findHmsRegistrationsByVcUuid(final String vcUuid) {
      final List<HmsPlatformService> result = new ArrayList<HmsPlatformService>();
      for (HmsPlatformService hmsSvc : findHmsRegistrations()) {
         // Case-insensitive match. A null vcUuid matches nothing and gives an empty list, but the
         // full registration list is still fetched first.
         if(vcUuid != null && vcUuid.equalsIgnoreCase(hmsSvc.getVcUuid())) {
            result.add(hmsSvc);
         }
      }
      return result;
   }

   public HmsPlatformService findHmsByUuid(final String hmsUuid) {
      for (HmsPlatformService hmsSvc : findHmsRegistrations()) {
         // Returns the first case-insensitive match in list order; a null hmsUuid falls through to
         // the not-found exception.
         if(hmsUuid != null && hmsUuid.equalsIgnoreCase(hmsSvc.getHmsUuid())) {
            return hmsSvc;
         }
      }
      
      throw new ServiceLookupException("HMS service not found: " + hmsUuid);
   }
   
   
   /*
    * ServiceRegistration api operations
    */
   
   public void updateService(final PrivateKey pkey, final SamlToken token,
         final com.vmware.vim.binding.lookup.ServiceRegistration.Info service) {
      // Wraps the stub-level update in an AuthenticatedLsRunnable built from the private key and
      // SAML token, unlike the lookups, which use a plain LsRunnable.
      with(new AuthenticatedLsRunnable<Void, ServiceRegistration>(pkey, token) {
         public Void run(final ServiceRegistration svc) throws Exception {
            updateService(svc, service);
            return null;
         }
      });
   }

   public void updateService(final ServiceRegistration svc,
         final com.vmware.vim.binding.lookup.ServiceRegistration.Info service)
         throws EntryNotFoundFault, InvalidArgument, SecurityError {
      // Replaces the registration named by the Info's service id with a SetSpec built from the
      // same Info; faults from set propagate as declared.
      svc.set(service.getServiceId(), service2spec(service));
   }

   /**
    * Copies version, vendor names, product info, endpoints, attributes, service name and
    * description. The service id is not part of the spec; set receives it separately.
    */
   public static ServiceRegistration.SetSpec service2spec(
         final com.vmware.vim.binding.lookup.ServiceRegistration.Info service) {
      return new ServiceRegistration.SetSpec(service.getServiceVersion(),
         service.getVendorNameResourceKey(), service.getVendorNameDefault(),
         service.getVendorProductInfoResourceKey(),
         service.getVendorProductInfoDefault(),
         service.getServiceEndpoints(), service.getServiceAttributes(),
         service.getServiceNameResourceKey(), service.getServiceNameDefault(),
         service.getServiceDescriptionResourceKey(),
         service.getServiceDescriptionDefault());
   }
   
   
}
