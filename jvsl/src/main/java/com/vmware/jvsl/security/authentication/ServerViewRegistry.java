/*
 * Adds writes to ServerViewLookup: views are stored under a pair of user session key and server.
 * The type parameter of Server ties each server to its view type, so unregisterView returns that
 * view type without a cast.
 */
package com.vmware.jvsl.security.authentication;

import com.vmware.jvsl.sessions.net.Server;
import com.vmware.jvsl.sessions.net.ServerView;

public interface ServerViewRegistry extends ServerViewLookup {

   /**
    * Registers a server view with the given user session key and server.
    *
    * @param key the key of the session the view is connected with
    * @param app the server the view is connected with
    * @param view the server view itself
    */
   <V extends ServerView<?>> void registerView(String key, Server<V> app, V view);

   /**
    * Removes the server view registered with the given user session key and server.
    *
    * @param key the key of the session the view is connected with
    * @param app the server the view is connected with
    * @return the removed server view
    */
   <V extends ServerView<?>> V unregisterView(String key, Server<V> app);
}
