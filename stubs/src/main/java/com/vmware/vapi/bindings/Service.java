/* Stand-in for the vendor SDK (not served by any registry): written from this project's callers. */
package com.vmware.vapi.bindings;

/** Implemented by every vAPI service interface. */
public interface Service {
}
