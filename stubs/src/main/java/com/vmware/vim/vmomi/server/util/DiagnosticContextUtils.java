/* Stand-in for the vendor SDK (not served by any registry): written from this project's callers. */
package com.vmware.vim.vmomi.server.util;

import com.vmware.vim.vmomi.core.RequestContext;

public final class DiagnosticContextUtils {
   private DiagnosticContextUtils() {
   }

   /** The operationID the caller put in the request context, or null. */
   public static String getOperationId(RequestContext context) {
      Object id = context == null ? null : context.get("operationID");
      return id == null ? null : id.toString();
   }
}
