/*
 * An unchecked exception for a client that is shut down; its message names the endpoint URI and it
 * keeps the shutdown cause.
 */
package com.vmware.jvsl.sessions.net.impl;

import java.net.URI;

/**
 * Unchecked exception signaling that the client has been shutdown.
 */
public class VlsiClientShutdownException extends RuntimeException {

   VlsiClientShutdownException(URI uri, Throwable cause) {
      super("Client for '" + uri + "' is shutdown.", cause);
   }

}
