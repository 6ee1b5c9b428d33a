package com.vmware.jvsl.persistence;

/**
 *
 * Callable persistence interface to provide dynamic 
 * persistence execution on EntityAdapters  
 *
 * @param <V> is the type of the content called
 * 
 */
public interface PersistenceCallable<V> {
   
	public V call();
}
