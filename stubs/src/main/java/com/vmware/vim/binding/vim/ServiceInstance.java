/* Stand-in for the vendor SDK (not served by any registry): written from this project's callers. */
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.wsdlName;
import com.vmware.vim.vmomi.core.Future;

import java.util.Calendar;

@wsdlName("ServiceInstance")
public interface ServiceInstance extends ManagedObject {
   ServiceInstanceContent getContent();

   void getContent(Future<ServiceInstanceContent> result);

   InternalServiceInstanceContent retrieveInternalContent();

   void retrieveInternalContent(Future<InternalServiceInstanceContent> result);

   Calendar getServerClock();

   void getServerClock(Future<Calendar> result);

   Calendar currentTime();
}
