/* Stand-in for the vendor SDK (not served by any registry): written from this project's callers. */
package com.vmware.vapi.std.errors;

/** The call carried no valid credentials or session. */
public class Unauthenticated extends RuntimeException {
   private static final long serialVersionUID = 1L;

   public Unauthenticated(String message) {
      super(message);
   }
}
