/*
 * Base server holding the SOAP stub adapter factory, the server certificate, its thumbprint and a
 * logger. Address and port are read from the factory. start and stop delegate to the subclass's
 * admin view. Setting a non-null certificate also recomputes the thumbprint.
 */
package com.vmware.jvsl.sessions.net.impl;

import com.vmware.jvsl.sessions.net.CertificateThumbprint;
import com.vmware.jvsl.sessions.net.Server;
import com.vmware.jvsl.sessions.net.ServerView;
import com.vmware.jvsl.util.ArgumentChecker;

import java.security.cert.X509Certificate;
import java.util.Objects;
import java.util.concurrent.ExecutionException;

import org.slf4j.Logger;

public abstract class AbstractServer<V extends ServerView<?>> implements Server<V> {

    protected SoapStubAdapterFactory adapterFactory;

    private X509Certificate certificate;

    private CertificateThumbprint thumbprint;

    protected final Logger log;

    /**
     * Both the adapter factory and the logger are mandatory; the checks run before any field is
     * assigned.
     */
    public AbstractServer(final SoapStubAdapterFactory adapterFactory, final Logger log) {
        final ArgumentChecker ac = new ArgumentChecker();
        ac.addCheck(adapterFactory != null, "Missing adapter factory argument.");
        ac.addCheck(log != null, "Missing log factory argument.");
        ac.checkAndThrow();
        this.adapterFactory = adapterFactory;
        this.log = log;
    }

    /**
     * This constructor leaves adapterFactory null, so getAddress and getPort throw
     * NullPointerException until a subclass assigns the protected field.
     */
    public AbstractServer(final Logger log) {
        final ArgumentChecker ac = new ArgumentChecker();
        ac.addCheck(log != null, "Missing log factory argument.");
        ac.checkAndThrow();
        this.log = log;
    }

    @Override
    public String getAddress() {
        return Objects.requireNonNull(adapterFactory, "adapterFactory is null").getAddress();
    }

    @Override
    public int getPort() {
        return Objects.requireNonNull(adapterFactory, "adapterFactory is null").getPort();
    }

    @Override
    public CertificateThumbprint getThumbprint() {
        return thumbprint;
    }

    /**
     * Setting a thumbprint directly does not touch the stored certificate, so the two can describe
     * different certificates.
     */
    public void setThumbprint(final CertificateThumbprint thumbprint) {
        this.thumbprint = thumbprint;
    }

    @Override
    public void start() throws InterruptedException, ExecutionException {
        getAdminView().start();
    }

    @Override
    public void stop() throws InterruptedException, ExecutionException {
        getAdminView().stop();
    }

    @Override
    public X509Certificate getCertificate() {
        return certificate;
    }

    /**
     * Sets the certificate and, if it is non-null, derives the thumbprint from it.
     */
    public void setCertificate(final X509Certificate _certificate) {
        this.certificate = _certificate;
        // A null certificate clears the certificate but leaves the previous thumbprint in place.
        if (this.certificate != null) {
            thumbprint = CertificateThumbprint.fromCertificate(this.certificate);
        }
    }

}
