/*
 * String names for looking up shared components. The whole class is marked deprecated, so each use
 * draws a compiler warning.
 */
package com.vmware.jvsl.sessions;

@Deprecated
public class SpringIdentifiers {
   public static final String ServerRegistry = "serverRegistry";
   public static final String CredentialStore = "credentialStore";
   public static final String DatabaseService = "hmsDatabaseService";
   public static final String DB_CREDENTIALS_KEY = "javax.persistence.credentials";
}
