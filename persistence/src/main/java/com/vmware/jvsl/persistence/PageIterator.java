package com.vmware.jvsl.persistence;

import java.util.Iterator;

/**
 * Iterator over pages. This iterator allows iterating data cursor
 * operations when the data size is too big to fit in the memory.
 *
 * @param <T> is the type of the content of the pages
 * 
 */
public interface PageIterator<T> extends Iterator<Page<T>> {

    /**
     * Peeking the element of a position before
     * the current one.
     * If the current possition is not after the
     * begining of the cursor then this method returns null
     * @return the previous element pointed by the cursor or NULL if
     * the previous position is outside of the cursor range.
     */
    public Page<T> peek();
}
