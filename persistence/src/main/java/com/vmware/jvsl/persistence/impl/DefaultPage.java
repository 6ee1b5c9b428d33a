/*
 * Holds one page of a paged result as three values fixed at construction: the maximum size, the
 * number of elements skipped before the page, and the elements themselves. The constructor checks
 * nothing, so the content may hold fewer elements than capacity, and content() returns the very
 * collection passed in.
 */
package com.vmware.jvsl.persistence.impl;

import com.vmware.jvsl.persistence.Page;

import java.util.Collection;

/**
 * Default page instance the referenced data is are within the page.
 * 
 */
public class DefaultPage<T> implements Page<T> {

    /** Data for page. */
    private final Collection<T> data;
    private final int startIndex;
    private final int capacity;

    /**
     * Create new default page with specified parameters.
     * @param capacity	Maximum number of elements in the returning page. 
     * @param startIndex	Number of skipped elements before building the page.
     * @param data		Data contained in the page.
     */
    public DefaultPage(int capacity, int startIndex, Collection<T> data) {
        this.capacity = capacity;
        this.startIndex = startIndex;
        this.data = data;
    }

    /** @inheritDoc */
    @Override
    public int capacity() {
        return capacity;
    }

    /** @inheritDoc */
    @Override
    public Collection<T> content() {
        return data;
    }

    /** @inheritDoc */
    @Override
    public int startIndex() {
        return startIndex;
    }

}
