package com.vmware.jvsl.sessions.net;

/**
 * Enumeration that determines the authentication method used to log into a server.
 */
public enum AuthenticationMethod {
    LoginByUsernameAndPassword,
    LoginBySubjectName,
}
