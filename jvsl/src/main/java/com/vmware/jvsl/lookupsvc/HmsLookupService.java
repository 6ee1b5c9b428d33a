/*
 * Finds HMS registrations in the Lookup Service: all of them, those tied to one vCenter UUID, or
 * one by HMS UUID.
 */
package com.vmware.jvsl.lookupsvc;

import java.util.List;

public interface HmsLookupService extends JvslLookupService {

   public List<HmsPlatformService> findHmsRegistrations();

   public HmsPlatformService findHmsRegistrationByVcUuid(String vcUuid);

   public List<HmsPlatformService> findHmsRegistrationsByVcUuid(String vcUuid);

   public HmsPlatformService findHmsByUuid(String hmsUuid);
   
}
