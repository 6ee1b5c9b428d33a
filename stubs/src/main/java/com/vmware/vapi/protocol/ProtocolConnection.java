/* Stand-in for the vendor SDK (not served by any registry): written from this project's callers. */
package com.vmware.vapi.protocol;

import com.vmware.vapi.core.ApiProvider;

/** An open connection to a vAPI endpoint. */
public interface ProtocolConnection {
   ApiProvider getApiProvider();

   void disconnect();
}
