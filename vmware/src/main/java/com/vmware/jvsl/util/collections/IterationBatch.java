/*
 * Holds a FIFO queue of pending elements plus a flag that becomes true when the queue is drained.
 * Once set, the flag never clears, because add refuses items and the next remove throws on the
 * empty queue first.
 */
package com.vmware.jvsl.util.collections;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.Queue;

class IterationBatch<T> {
    private volatile boolean complete;
    private final Queue<T> queue;

    IterationBatch(Collection<T> items) {
        this.queue = new LinkedList<>(items);
        this.complete = this.queue.isEmpty();
    }

    IterationBatch() {
        this(Collections.<T>emptyList());
    }

    boolean hasNext() {
        // might return inaccurate values in some rare cases
        // but that's what dynamic iterators are allowed to do
        return !this.complete;
    }

    synchronized T next() {
        T result = this.queue.remove();
        this.complete = this.queue.isEmpty();
        return result;
    }

    /**
     Adds a new element to the current iteration sequence.
     @param item The element to add
     @return
     <code>true</code> if the element was successfully added to the iteration,
     <code>false</code> otherwise.
     */
    boolean add(T item) {
        // This is an unsynchronized fast path; the check repeats under the lock because next may
        // drain the queue in between.
        if (this.complete) {
            return false;
        }
        synchronized(this) {
            if (this.complete) {
                return false;
            }
            this.queue.add(item);
            return true;
        }
    }
}
