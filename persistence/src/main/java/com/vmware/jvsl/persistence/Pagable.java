package com.vmware.jvsl.persistence;

/**
 * This interface will be implemented by classes capable of returning the
 * data of a list by page.
 *
 * @param <T> is the type of the content of the pages
 *
 */
public interface Pagable<T> {

    /**
     * Creates a {@link java.util.Iterator} over pages of data of the specified size
     * The list of the data over which the iterator will iterate is defined
     * by the specific implementation of the Pagable interface.
     * @param pageSize is the size (the capacity) of the pages
     * @return the iterator
     */
    public PageIterator<T> pageIterator(int pageSize);

    /**
     * Creates a {@link java.util.Iterator} over data pages of the specified size
     * and offset and which will begins from a specific starting data offset.
     * The list of the data over which the iterator will iterate is defined
     * by the specific implementation of the Pagable interface.
     * @param pageSize is the size (the capacity) of the pages
     * @param startIndex is the beginning data offset from which the iterator will
     * iterate over the pages.
     * @return the iterator
     */
    public PageIterator<T> pageIterator(int pageSize, int startIndex);
}
