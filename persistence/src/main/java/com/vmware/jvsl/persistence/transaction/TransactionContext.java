/*
 * Base type for the per-transaction context, with a static thread-local that holds the context
 * bound on each thread; subclasses such as HmsJpaTransactionManager.TransactionContextImpl set and
 * clear it.
 */
package com.vmware.jvsl.persistence.transaction;

/**
 * Represents the current transaction context. Currently not much info is
 * tracked in this object. Clients can have a place to store per-transaction
 * thread-confined data.
 * 
 */
public abstract class TransactionContext {

    /**
     * All subclasses share this. It holds at most one context per thread, and
     * currentTransactionContext returns null on a thread where none is bound.
     */
    protected static final ThreadLocal<TransactionContext> txContextThreadLocal = new ThreadLocal<TransactionContext>();

    public static TransactionContext currentTransactionContext() {
        return txContextThreadLocal.get();
    }

    /**
     * Put an object in this transaction context for the given key. If the
     * current thread is not the same thread that created this object, an
     * {@link IllegalStateException} is thrown.
     * 
     * @param key
     * @param value
     * @return the previous mapping, if it exists; null otherwise.
     */
    public abstract Object putData(Object key, Object value);

    /**
     * Get an object from this transaction context for the given key. If the
     * current thread is not the same thread that created this object, an
     * {@link IllegalStateException} is thrown.
     * 
     * @param key
     * @return the mapping, if it exists; null otherwise.
     */
    public abstract Object getData(Object key);
}
