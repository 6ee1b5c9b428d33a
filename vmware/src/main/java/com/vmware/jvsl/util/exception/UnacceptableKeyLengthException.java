/*
 * A CertificateException subtype with only a message, which distinguishes unacceptable key lengths
 * from other certificate failures by type.
 */
package com.vmware.jvsl.util.exception;

import java.security.cert.CertificateException;

public class UnacceptableKeyLengthException extends CertificateException {

    private static final long serialVersionUID = -108706640976674890L;

    public UnacceptableKeyLengthException(String msg) {
        super(msg);
    }
}
