package com.vmware.jvsl.sessions.net;

/** The protocol of a server endpoint; toString() is its URI scheme. */
public enum Protocol {
   HTTP, HTTPS;

   @Override
   public String toString() {
      return name().toLowerCase();
   }
}
