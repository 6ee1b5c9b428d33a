package com.vmware.jvsl.sessions.net;

import com.vmware.vim.vmomi.core.types.VmodlVersion;

/**
 * Exception thrown to indicate that the requested version is not compatible
 * with the version which is actually available.
 */
@SuppressWarnings("serial")
public class IncompatibleVersionException extends RuntimeException {
   public final VmodlVersion requested;
   public final VmodlVersion available;

   public IncompatibleVersionException(VmodlVersion requested, VmodlVersion available) {
      super("Requested version '" + requested + "' is not compatible with available version '" + available + "'");
      this.requested = requested;
      this.available = available;
   }
}
