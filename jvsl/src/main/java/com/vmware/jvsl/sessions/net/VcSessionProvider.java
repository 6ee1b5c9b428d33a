/*
 * Exposes a session's identity: its id, username, locale and cookie string.
 */
package com.vmware.jvsl.sessions.net;

public interface VcSessionProvider {
   String getSessionId();

   String getUsername();

   String getLocaleId();

   String getSessionCookie();
}
