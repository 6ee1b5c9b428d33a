/* Stand-in for the vendor SDK (not served by any registry): written from this project's callers. */
package com.vmware.vim.vmomi.core;

import com.vmware.vim.vmomi.core.security.SignInfo;

import java.util.Map;

/** Values that travel with each call, such as the operationID. */
public interface RequestContext extends Map<String, Object> {
   SignInfo getSignInfo();

   RequestContext clone();
}
