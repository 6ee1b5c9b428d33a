/*
 * Checked signal that a token's confirmation certificate differs from the current one.
 */
package com.vmware.jvsl.sso;

/**
 * Thrown when a holder-of-key token was not issued for the current
 * certificate.
 *
 */
public class HokCertMismatchException extends Exception {

    private static final long serialVersionUID = 5231548740636592783L;

}
