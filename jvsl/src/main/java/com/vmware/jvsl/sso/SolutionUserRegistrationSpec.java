/*
 * Holds the inputs for registering a solution user: admin credentials, the solution's certificate,
 * its user name and description, and the servers it applies to. Every value is set once in the
 * constructor and returned exactly as given, with no checks.
 */
package com.vmware.jvsl.sso;

import java.security.cert.X509Certificate;

public class SolutionUserRegistrationSpec {

    protected final String ssoAdminUser;
    protected final String ssoAdminPass;
    protected final X509Certificate solutionCert;
    protected final String username;
    protected final String description;
    /**
     * Filled from the varargs, so it is an empty array when no servers are passed; the array is
     * stored and returned as is, so changes to it show through getVcs.
     */
    protected final Vc[] vcs;

    public SolutionUserRegistrationSpec(String ssoAdminUser, String ssoAdminPass,
                                        X509Certificate solutionCert,
                                        String username, String description,
                                        Vc... vcs) {

        this.ssoAdminUser = ssoAdminUser;
        this.ssoAdminPass = ssoAdminPass;
        this.solutionCert = solutionCert;
        this.username = username;
        this.description = description;
        this.vcs = vcs;
    }

    public String getSsoAdminUser() {
        return ssoAdminUser;
    }

    public String getSsoAdminPass() {
        return ssoAdminPass;
    }

    public X509Certificate getSolutionCert() {
        return solutionCert;
    }

    public String getUsername() {
        return username;
    }

    public String getDescription() {
        return description;
    }

    public Vc[] getVcs() {
        return vcs;
    }

    /**
     * One server entry: an address, a port and a thumbprint string, all stored unchecked and
     * exposed only through getters.
     */
    public static class Vc {

        protected final String address;
        protected final int port;
        protected final String thumbprint;

        public Vc(String address, int port, String thumbprint) {
            this.address = address;
            this.port = port;
            this.thumbprint = thumbprint;
        }

        public String getAddress() {
            return address;
        }

        public int getPort() {
            return port;
        }

        public String getThumbprint() {
            return thumbprint;
        }
    }
}
