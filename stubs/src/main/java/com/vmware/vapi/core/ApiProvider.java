/* Stand-in for the vendor SDK (not served by any registry): written from this project's callers. */
package com.vmware.vapi.core;

/** What answers the calls of the stubs: a connection's end of the protocol. */
public interface ApiProvider {
   /** The output of the service's operation on the input, run for the caller of the context; its error is thrown. */
   Object invoke(String serviceId, String operationId, Object[] input, ExecutionContext context);
}
