/*
 * Read side of the session store: finds a user session either by its key or from the current vmomi
 * Activation, and lets a caller mark that activation's session as recently active.
 */
package com.vmware.jvsl.security.authentication;

import com.vmware.vim.vmomi.server.Activation;

public interface UserSessionLookup {

   /**
    * Finds the user session for the given key.
    *
    * @param key the key of the session
    * @return The user session of the given key or null if no session was found.
    */
   UserSession findUserSession(String key);

   /**
    * Finds the user session from the session manager.
    * @param activation The current activation.
    * @return The user session object or null if none was found.
    */
   UserSession findUserSession(Activation activation);

   /**
    * Updates the last active time for the underlying user session.
    * @param activation The current activation.
    */
   void updateLastActiveTime(Activation activation);

}
