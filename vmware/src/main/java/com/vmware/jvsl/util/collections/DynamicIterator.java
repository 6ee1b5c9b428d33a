/*
 * Provides an iterator whose element sequence can grow while it is being consumed, with lock-free
 * coordination between consumers and producers. The iterator keeps one current IterationBatch in
 * an atomic reference. next drains that batch, and add appends to it until it is drained. Once a
 * batch is drained, add swaps in a fresh single-element batch, while hasNext swaps in a shared
 * sentinel that ends the iteration for good. Every swap uses compare-and-set, so whichever of
 * hasNext or add wins decides whether a pending element is iterated or rejected.
 */
package com.vmware.jvsl.util.collections;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.concurrent.atomic.AtomicReference;

/**
 * An {@link Iterator} that allows modifications of its elements while it is being iterated over.
 * Supports concurrent add and iteration operations in the following way:
 * <ul>
 *     <li>
 *         operations (i.e. {@link #hasNext()}, {@link #next()}, and {@link #add(Object) add()}.
 *         are linearizable.
 *         Specifically, every such operation completes atomically at one of and only one of the
 *         following places/moments:
 *         <ul>
 *             <li>immediately after object creation.</li>
 *             <li>at any moment between object creation and the iterator returning the final
 *                 element.</li>
 *             <li>immediately after returning the final element.</li>
 *         </ul>
 *         The above list is ordered.
 *     </li>
 *     <li>add and iteration operations do not overlap in a way that an element is stored,
 *         but not returned by the following iteration.</li>
 * </ul>
 */
public class DynamicIterator<T> implements Iterator<T> {

    /**
     * Marks an iteration that has ended; once installed, no further elements
     * are added or returned.
     */
    private static final IterationBatch ITERATION_BATCH_SENTINEL =  new IterationBatch() {
        // The sentinel's methods are never reached through this class, because every caller
        // compares the reference against the sentinel before delegating.
        @Override
        public boolean hasNext() {
            throw new UnsupportedOperationException();
        }

        @Override
        public Object next() {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean add(Object item) {
            throw new UnsupportedOperationException();
        }
    };

    /**
     * Holds the live batch or the sentinel; it is set in the constructor and afterwards changed
     * only by compare-and-set.
     */
    private final AtomicReference<IterationBatch<T>> iterationBatchRef = new AtomicReference<>();

    public DynamicIterator() {
        this(Collections.<T>emptyList());
    }

    /**
     * Constructor.
     * @param items the initial elements in the iteration. The given <code>Collection</code>
     *              is {@link Collection#iterator() iterated} once and can be modified afterwards.
     */
    public DynamicIterator(Collection<T> items) {
        // An empty collection yields a batch that is complete at once, so the first add installs a
        // new batch instead of appending.
        IterationBatch<T> ib = new IterationBatch<>(items);
        this.iterationBatchRef.set(ib);
    }

    /**
     {@inheritDoc}
     {@linkplain DynamicIterator Dynamic iterators} may or may not return additional elements
     once they have returned <code>false</code> from <code>hasNext</code>.
     */
    @Override
    public boolean hasNext() {
        IterationBatch<T> ib;
        do {
            ib = this.iterationBatchRef.get();
            // If the batch is drained, the loop tries to end the iteration; a failed swap means
            // add installed a new batch, so the loop rereads it.
            if (ib == ITERATION_BATCH_SENTINEL)
                return false;
            else if (ib.hasNext())
                return true;
        } while (!this.iterationBatchRef.compareAndSet(ib, ITERATION_BATCH_SENTINEL));
        return false;
    }

    /**
     {@inheritDoc}
     */
    @Override
    public T next() {
        IterationBatch<T> ib = this.iterationBatchRef.get();
        if (ib == ITERATION_BATCH_SENTINEL) {
            throw new NoSuchElementException();
        } else {
            // A drained batch throws NoSuchElementException from its queue removal.
            return ib.next();
        }
    }

    /**
     Adds a new element to the current iteration sequence.
     @param item The element to add
     @return
     <code>true</code> if the element was successfully added to the iteration,
     <code>false</code> otherwise.
     @see #DynamicIterator(Collection)
     */
    public boolean add(T item) {
        do {
            IterationBatch<T> ib = this.iterationBatchRef.get();
            if (ib == ITERATION_BATCH_SENTINEL) {
                // ib is immutable
                return false;
            } else if (ib.add(item)) {
                // item succesfully added to batch
                return true;
            }
            // ib is no longer mutable and we need to install a new one
            IterationBatch<T> newBatch = new IterationBatch<>(Collections.singletonList(item));
            // This fails if another add installed its own batch or hasNext installed the sentinel;
            // the loop then retries against the new reference.
            if (this.iterationBatchRef.compareAndSet(ib, newBatch)) {
                // new itemCollection succesfully installed
                return true;
            }
        } while (true);
    }
}
