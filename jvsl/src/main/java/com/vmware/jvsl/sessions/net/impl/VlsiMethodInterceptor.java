/*
 * Runs each method call made on a managed-object proxy against a VlsiClient taken from the
 * subclass's current client future. intercept first acquires a client, checking version
 * compatibility, then takes the synchronous path or the asynchronous one depending on whether the
 * last argument is a vmomi Future. Both paths build a fresh stub per call and release the client
 * when the call ends. They send failures through checkIfDisconnected so the subclass can react to
 * a lost connection or a broken session. When the failure is a VmomiBrokenSessionException, both
 * paths retry against the replacement client future that the exception carries.
 */
package com.vmware.jvsl.sessions.net.impl;

import com.vmware.jvsl.sessions.net.IncompatibleVersionException;
import com.vmware.jvsl.util.VlsiCompletableFuture;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.core.RequestContext;
import com.vmware.vim.vmomi.core.Stub;
import com.vmware.vim.vmomi.core.types.VmodlVersion;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;

import org.slf4j.Logger;
import org.springframework.cglib.proxy.MethodInterceptor;
import org.springframework.cglib.proxy.MethodProxy;

/**
 * Utility base-class implementing {@link MethodInterceptor}  for VSL object proxies.
 */
abstract class VlsiMethodInterceptor implements MethodInterceptor {

    private final Logger logger;

    VlsiMethodInterceptor(Logger logger) {
        this.logger = logger;
    }

    @Override
    public Object intercept(Object proxy, Method method, Object[] args, MethodProxy methodProxy) throws Throwable {
        // The cast means every proxy routed through this interceptor must implement
        // ManagedObjectProxy, which supplies the reference, class, request context and version.
        ManagedObjectProxy moProxy = (ManagedObjectProxy)proxy;
        // The client is acquired before choosing the path, so clientFuture ends up holding either
        // an acquired client that must later be released, or the failure that prevented
        // acquisition.
        CompletableFuture<VlsiClient> clientFuture = new CompletableFuture<>();
        getAndAcquireClient(getClient(), clientFuture, moProxy.getVersion());
        // A call such as (spec, future) is treated as async because a Future is its last argument,
        // while a no-argument call is always synchronous.
        boolean isAsync = args.length > 0 && args[args.length-1] instanceof Future;

        if (!isAsync) {
            return invokeSync(clientFuture, moProxy, method, args, methodProxy);
        } else {
            invokeAsync(clientFuture, moProxy, method, args, methodProxy);
            // Async callers get null at once; the outcome reaches them only through the Future
            // they passed in.
            return null;
        }
    }

    /**
     * Waits for the current client future, acquires the client and completes
     * the given future with it.
     * @param currentClientFuture Current client future
     * @param futureToComplete Future that should be completed with acquired client
     * @param requestedVersion Version requested by the MO. If not null, the
     *            client version must be compatible with it.
     */
    void getAndAcquireClient(
        CompletableFuture<VlsiClient> currentClientFuture,
        CompletableFuture<VlsiClient> futureToComplete,
        VmodlVersion requestedVersion)
    {
        // currentClientFuture is null if connection is stopped.
        if (currentClientFuture == null) {
            // The failure is reported through the future instead of being thrown, so the sync path
            // sees it as an ExecutionException cause and the async path sees it as err.
            futureToComplete.completeExceptionally(new IllegalStateException(
                "Shutdown or not started."));
            return;
        }
        // The callback runs on whichever thread completes currentClientFuture, or immediately on
        // this thread if that future is already done.
        currentClientFuture.whenComplete((client, err) -> {
            if (err != null) {
                futureToComplete.completeExceptionally(err);
                return;
            }
            VmodlVersion actual =
                client.context.getVersion();
            // A null requested version skips the check, so any connected client is accepted.
            if (requestedVersion != null &&
                !actual.isCompatible(requestedVersion))
            {
                futureToComplete.completeExceptionally(
                    new IncompatibleVersionException(
                        requestedVersion, actual));
            } else {
                try {
                    client.acquire();
                } catch (VlsiClientShutdownException offExc) {
                    // The wrapper's cause is propagated instead of the wrapper itself, so a
                    // VmomiBrokenSessionException cause reaches the retry logic in invokeSync and
                    // invokeAsync.
                    futureToComplete.completeExceptionally(offExc.getCause());
                    return;
                }
                // Each successful completion stands for one acquire, and the invoking path must
                // balance it with exactly one release.
                futureToComplete.complete(client);
            }
        });
    }

    //
    // Abstract methods
    //

    protected abstract CompletableFuture<VlsiClient> getClient();
    /**
     * Consulted only after VmomiConnectionBase.isConnectionFault has rejected the failure; a true
     * result triggers onSessionBroken.
     */
    protected abstract boolean isSessionBroken(Throwable t);
    protected abstract void onDisconnected(VlsiClient client, Throwable t);
    protected abstract void onSessionBroken(VlsiClient client, Throwable t);

    //
    // Private utility methods
    //

    private ManagedObject createStub(
        VlsiClient client,
        Class moClass,
        ManagedObjectReference moRef,
        RequestContext context)
    {
        // A new stub is built for every call on the client current at that moment, so a retry
        // after reconnect never reuses a stub bound to the old client.
        ManagedObject mo = client.createStub(moClass, moRef);
        if (context != null) {
            ((Stub) mo)._setRequestContext(context);
        }
        return mo;
    }

    Object invokeSync(
        CompletableFuture<VlsiClient> clientFuture,
        ManagedObjectProxy moProxy,
        Method method,
        Object[] args,
        MethodProxy methodProxy)
        throws Throwable
    {
        ManagedObjectReference moRef = moProxy._getRef();
        try {
            VlsiClient client;
            try {
                // This blocks until acquisition finishes; the ExecutionException is unwrapped so
                // callers see the original failure, and a broken-session cause falls into the
                // outer catch.
                client = clientFuture.get();
            } catch (ExecutionException ee) {
                logger.debug("{}:Failed to get client: ", this, ee.getCause());
                throw ee.getCause();
            }
            try {
                ManagedObject mo = createStub(client, moProxy._getManagedObjectClass(), moRef, moProxy._getRequestContext());
                Object result = methodProxy.invoke(mo, args);
                // Only a successful call postpones the client's next ping.
                client.rescheduleNextPing();
                return result;
            } catch (Throwable t) {
                // checkIfDisconnected may swap t for the broken-session shutdown cause, which the
                // outer catch then retries.
                throw checkIfDisconnected(client, method, moRef, t);
            } finally {
                // The release runs before the outer catch starts a retry, so the old client is
                // never held while a new one is acquired.
                client.release();
            }
        } catch (VmomiBrokenSessionException vbsExc) {
            logger.warn("Session broken for {} invoking {}. Will retry with new client.", this, method.getName());
            CompletableFuture<VlsiClient> retryClientFuture = new CompletableFuture<>();
            getAndAcquireClient(vbsExc.getNextClientFuture(), retryClientFuture, moProxy.getVersion());
            // Each retry acquires its own client from the replacement future and repeats the call
            // with the original arguments.
            return invokeSync(retryClientFuture, moProxy, method, args, methodProxy);
        }
    }

    void invokeAsync(
        CompletableFuture<VlsiClient> clientFuture,
        final ManagedObjectProxy moProxy,
        final Method method,
        Object[] args,
        final MethodProxy methodProxy)
    {
        clientFuture.whenComplete((client, err) -> {
            // The caller's Future is never passed to the server call; it only receives the final
            // result or error.
            Future resultArg = (Future) args[args.length-1];
            if (err != null) {
                if (err instanceof CompletionException) {
                    // Failures from composed futures can arrive wrapped in CompletionException, so
                    // the wrapper is removed before the type check.
                    err = err.getCause();
                }
                // Acquisition failed here, so there is no client to release; the call is simply
                // retried on the replacement client.
                if (err instanceof VmomiBrokenSessionException) {
                    logger.warn("Session broken for {} invoking {}. Will retry with new client.", this, method.getName());
                    VmomiBrokenSessionException vbsExc = (VmomiBrokenSessionException) err;
                    CompletableFuture<VlsiClient> retryClientFuture = new CompletableFuture<>();
                    getAndAcquireClient(vbsExc.getNextClientFuture(), retryClientFuture, moProxy.getVersion());
                    invokeAsync(retryClientFuture, moProxy, method, args, methodProxy);
                    return;
                }
                logger.debug("{}:Failed to get client: ", this, err);
                resultArg.setException(wrap(err));
                return;
            }

            // The server call gets this substitute Future instead of the caller's, so the
            // interceptor sees completion first and can release the client, detect disconnects and
            // retry before answering the caller.
            VlsiCompletableFuture<?> replaced = new VlsiCompletableFuture<>();
            replaced.whenComplete((result, throwable) -> {
                try {
                    Throwable intThrowable = throwable;
                    if (intThrowable != null) {
                        if (intThrowable instanceof CompletionException) {
                            intThrowable = intThrowable.getCause();
                        }
                        // Errors go through the same disconnect and broken-session handling as in
                        // invokeSync.
                        intThrowable = checkIfDisconnected(client, method, moProxy._getRef(), intThrowable);
                        if (intThrowable instanceof VmomiBrokenSessionException) {
                            logger.warn("Session broken for {}. Will retry with new client.", this);
                            VmomiBrokenSessionException vbsExc = (VmomiBrokenSessionException) intThrowable;
                            CompletableFuture<VlsiClient> retryClientFuture = new CompletableFuture<>();
                            getAndAcquireClient(vbsExc.getNextClientFuture(), retryClientFuture, moProxy.getVersion());
                            invokeAsync(retryClientFuture, moProxy, method, args, methodProxy);
                            return;
                        }
                        resultArg.setException(wrap(intThrowable));
                    } else {
                        resultArg.set(result);
                        client.rescheduleNextPing();
                    }
                } finally {
                    // Runs on success, on failure and before a retry takes effect, so the client
                    // acquired for this attempt is released exactly once.
                    client.release();
                }
            });
            // The copy keeps args untouched, so a retry still finds the caller's Future in the
            // last position and not the substitute.
            Object[] fixedArgs = Arrays.copyOf(args, args.length);
            fixedArgs[fixedArgs.length-1] = replaced;

            try {
                ManagedObject mo = createStub(client, moProxy._getManagedObjectClass(), moProxy._getRef(), moProxy._getRequestContext());
                methodProxy.invoke(mo, fixedArgs);
            } catch (Throwable t) {
                logger.error("{}:Failed to invoke async operation {} on {} " ,
                    new Object [] {this, method, moProxy._getRef(), t});
                // Completing the substitute with a synchronous invocation failure sends it through
                // the same release and error path as a server-side failure.
                replaced.completeExceptionally(t);
            }
        });
    }

    /**
     * A connection fault is reported through onDisconnected and returned unchanged. A broken
     * session calls onSessionBroken and returns the cause of the client's shutdown cause, which
     * callers test for VmomiBrokenSessionException to decide on a retry.
     */
    private Throwable checkIfDisconnected(
        VlsiClient client,
        Method method,
        ManagedObjectReference moRef,
        Throwable t)
    {
        logger.debug("{}:Ref '{}' Method '{}' failed.", this, moRef, method.getName(), t);
        if (VmomiConnectionBase.isConnectionFault(t)) {
            onDisconnected(client, t);
        } else if (isSessionBroken(t)) {
            onSessionBroken(client, t);
            // Return the shutdown cause instead.
            t = client.getShutdownCause().getCause();
        }
        return t;
    }

    static Exception wrap(Throwable t) {
        // Exceptions pass through unchanged, while other Throwables such as Errors are wrapped in
        // a RuntimeException that keeps their message, so setException always receives an
        // Exception.
        return (t instanceof Exception) ? (Exception) t : new RuntimeException(t.getMessage(), t);
    }

    //
    // ABC methods
    //

    @Override
    public abstract String toString();
}
