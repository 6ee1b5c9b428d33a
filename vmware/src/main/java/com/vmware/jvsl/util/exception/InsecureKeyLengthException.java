/*
 * A CertificateException subtype that carries only a message, letting callers catch
 * insecure-key-length failures separately.
 */
package com.vmware.jvsl.util.exception;

import java.security.cert.CertificateException;

public class InsecureKeyLengthException extends CertificateException {
    private static final long serialVersionUID = 188759933707577039L;

    public InsecureKeyLengthException(String msg) {
        super(msg);
    }
}
