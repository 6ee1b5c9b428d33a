/*
 * Read-only lookup of a server view by user session key and server; ServerViewRegistry extends it
 * with register and remove, and null means nothing is registered.
 */
package com.vmware.jvsl.security.authentication;

import com.vmware.jvsl.sessions.net.Server;
import com.vmware.jvsl.sessions.net.ServerView;

public interface ServerViewLookup {

   /**
    * Finds the server view for the given user session key and server.
    *
    * @param key key of the user session the server view is stored with
    * @param serverApp The server to find the view for
    * @return The server view or null if no server view was found.
    */
   ServerView<?> findView(String key, Server<?> serverApp);
}
