package com.vmware.jvsl.pcm;

import com.vmware.vim.binding.vmodl.query.PropertyCollector;

import java.util.concurrent.CompletableFuture;

/**
 * <p>Interface that allows handling updates fired by the Property Collector asynchronously.</p>
 *
 * <p>The interface can be used to implement continuous asynchronous processing of updates fired by the Property
 * Collector.</p>
 */
public interface AsyncUpdateHandler {
    /**
     * <p>Handles an update fired by the Property Collector asynchronously. In the scope of one
     * Property Collector Manager, updates are processed in the same order as the order in which they are fired, i.e. it
     * is guaranteed that updates are processed one-by-one in the FIFO order of the collection fired by the Property
     * Collector.</p>
     *
     * <p>Note that this method is not reentrant and must not be invoked concurrently from different threads by the same
     * Property Collector Manager for the same update (i.e. one that has the same subscription token). However, it can
     * be safely invoked by different Property Collector Managers, with different subscription tokens, from multiple
     * threads and for the same update.</p>
     *
     * @param subscriptionToken subscription token of the Property Collector Manager that fired the notification
     * @param objUpdate
     *            an update fired by the {@link PropertyCollector}
     * @param callbackObj
     *            the callback object supplied during the subscription operation
     * @return A {@link CompletableFuture} that completes when the update has been fully processed by the update handler.
     *   In case of failure to process an update, an exception should be placed on the returned future with
     *   {@link CompletableFuture#completeExceptionally(Throwable)}.
     *
     * @see CompletableFuture
     */
    CompletableFuture<Void> handleObjectUpdate(
            String subscriptionToken, PropertyCollector.ObjectUpdate objUpdate, Object callbackObj);

    /**
     * <p>Handles an error fired by the Property Collector asynchronously. In the scope of one
     * Property Collector Manager, errors are processed in the same order as the order in which they are fired, i.e. it
     * is guaranteed that errors are processed one-by-one in the FIFO order of the collection fired by the Property
     * Collector.</p>
     *
     * <p>Note that this method is not reentrant and must not be invoked concurrently from different threads by the same
     * Property Collector Manager for the same error (i.e. one that has the same subscription token). However, it can be
     * safely invoked by different Property Collector Managers, with different subscription tokens, from multiple
     * threads and for the same error.</p>
     *
     * @param subscriptionToken subscription token of the Property Collector Manager that fired the error
     * @param fault
     *            the {@link Throwable} fired by the {@link PropertyCollector}
     * @param callbackObj
     *            the callback object supplied during the subscription operation
     * @return A {@link CompletableFuture} that completes when the update has been fully processed by the update handler.
     *   In case of failure to process an update, an exception should be placed on the returned future with
     *   {@link CompletableFuture#completeExceptionally(Throwable)}.
     *
     * @see CompletableFuture
     */
    CompletableFuture<Void> handleErrorUpdate(
            String subscriptionToken, Throwable fault, Object callbackObj);
}
