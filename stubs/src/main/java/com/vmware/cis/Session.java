/* Stand-in for the vendor SDK (not served by any registry): written from this project's callers. */
package com.vmware.cis;

import com.vmware.vapi.bindings.Service;
import com.vmware.vapi.bindings.client.InvocationConfig;

/** vAPI sessions: create one with the caller's credentials, delete it to sign out. */
public interface Session extends Service {
   char[] create(InvocationConfig config);

   void delete(InvocationConfig config);
}
