/*
 * A CertificateException subtype carrying a reason string, so unacceptable-algorithm failures can
 * be caught on their own.
 */
package com.vmware.jvsl.util.exception;

import java.security.cert.CertificateException;

public class UnacceptableAlgException extends CertificateException {
    private static final long serialVersionUID = -7143776594461192501L;

    public UnacceptableAlgException(String reason) {
        super(reason);
    }
}
