/* Stand-in for the vendor SDK (not served by any registry): written from this project's callers. */
package com.vmware.vapi.core;

/** What answers the calls of the stubs: a connection's end of the protocol. */
public interface ApiProvider {
}
