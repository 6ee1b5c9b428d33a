package com.vmware.jvsl.persistence;

import java.util.Collection;

/**
 * One page of data from the underlying collection of data.
 * Some collections (data providers) are very large and accesing their data must be done
 * by pages, to avoid OutOFMmemoryError problems. In this case the
 * client iterates over pages of a configured size (page capacity) and
 * this interface encapsulates the data for one page.
 * 
 * @see PageIterator
 *
 * @param <T> is the type of the content of the page
 */
public interface Page<T> {

    /**
     * 
     * @return The offset of this page from the beginning of the data
     */
    public int startIndex();

    /**
     * @return the capacity of this page as was defined when this page was created
     */
    public int capacity();

    /**
     * @return the data for this page.
     */
    public Collection<T> content();
}
