package com.vmware.jvsl.sessions.net;

/**
 * An exception thrown to indicate a connection problem with a PBM server.
 */
public class PbmConnectionException extends RuntimeException {
   private static final long serialVersionUID = -6114800764300631185L;

   public PbmConnectionException() {
      super();
   }

   public PbmConnectionException(String message) {
      super(message);
   }
}
