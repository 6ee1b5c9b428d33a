package com.vmware.jvsl.persistence;

import javax.persistence.FlushModeType;
import javax.persistence.LockModeType;

/**
 * It defines methods for managing and features of a PersistenceContext.
 * @see PersistenceContext
 * 
 */
public interface PersistenceContext {
    /**
     * Synchronize the persistence context to the underlying database. The persistence context
     * is commited to the database based on the changes performed by the developer on the persistent/entity set.
     * @throws TransactionRequiredException if there is no transaction
     * @throws PersistenceException if the flush failed
     */
    void flush();

    /**
     * Set the flush mode that applies to all objects contained in the persistence context.
     * @param flushMode the flushing mode.
     */
    void setFlushMode(FlushModeType flushMode);

    /**
     * Get the current flush mode for the persistence context.
     * @return flush mode.
     */
    FlushModeType getFlushMode();

    /**
     * Remove all entities from the underlying persistence context. Persistence units that use container managed
     * transactions are not allowed to use this method.
     * @throws IllegalStateException in execution environments where application-managed transactions are not allowed
     * or if called for a container-managed persistence context.
     */
    void clear();

    /**
     * Check if the instance is a managed entity instance belonging to the current persistence context.
     */
    boolean contains(Object entity);

    /**
     * Lock an entity instance that is contained in the persistence context with the specified lock mode type.
     * @param entity entity instance
     * @param lockMode lock mode type
     * @see LockModeType
     */
    void lock(Object entity, LockModeType lockMode);
}
