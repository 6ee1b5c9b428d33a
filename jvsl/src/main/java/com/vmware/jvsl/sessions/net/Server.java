package com.vmware.jvsl.sessions.net;

import java.security.cert.X509Certificate;
import java.util.concurrent.ExecutionException;

/**
 * Represents a server and gives access to its address, certificate and views.
 *
 * @param <V>
 *           Type of the corresponding {@link ServerView}
 *
 */
public interface Server<V extends ServerView<?>> {

   String getAddress();

   int getPort();

   X509Certificate getCertificate();

   CertificateThumbprint getThumbprint();

   V getAdminView();

   void start() throws InterruptedException, ExecutionException;

   void stop() throws InterruptedException, ExecutionException;
}
