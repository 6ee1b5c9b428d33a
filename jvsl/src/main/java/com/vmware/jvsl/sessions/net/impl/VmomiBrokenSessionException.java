/*
 * Signals that a server session is broken. It also carries, once it is known, the future of the
 * replacement client that the connection creates, so that code retrying after this exception can
 * wait for that client.
 */
package com.vmware.jvsl.sessions.net.impl;

import com.vmware.vim.vmomi.client.exception.ConnectionException;

import java.net.URI;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;

@SuppressWarnings("serial")
public class VmomiBrokenSessionException
    extends ConnectionException
{
    /**
     * The nesting is needed because the exception exists before the replacement client future is
     * created; setNextClientFuture fills in the inner future later.
     */
    private final CompletableFuture<CompletableFuture<VlsiClient>>
        nextClientFutureFuture = new CompletableFuture<>();

    public VmomiBrokenSessionException(URI serverUri, Throwable cause) {
        super("Session in '" + serverUri + "' is broken.", cause);
    }

    /**
     * This future may be used by client code to obtain a new
     * {@link VlsiClient} that can be used to retry failed
     * operations. Note that the future itself could complete
     * exceptionally if there was failure creating the new client.
     */
    CompletableFuture<VlsiClient> getNextClientFuture() {
        // thenCompose flattens the two levels, so the result fails if either the hand-over or the
        // client creation fails.
        return nextClientFutureFuture.thenCompose(Function.identity());
    }

    /**
     * Sets the client future that {@link #getNextClientFuture()}
     * completes with.
     */
    void setNextClientFuture(CompletableFuture<VlsiClient> clientFuture) {
        nextClientFutureFuture.complete(clientFuture);
    }
}
