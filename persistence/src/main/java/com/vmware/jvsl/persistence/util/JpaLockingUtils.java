/*
 * Reports a JPA PersistenceException as an optimistic-locking failure when it is an
 * OptimisticLockException itself or a RollbackException whose direct cause is one; a lock failure
 * nested any deeper, or a null argument, gives false.
 */
package com.vmware.jvsl.persistence.util;

import javax.persistence.OptimisticLockException;
import javax.persistence.PersistenceException;
import javax.persistence.RollbackException;

public class JpaLockingUtils {

    /**
     * Returns true if this exception was the result of a locking failure.
     */
    public static boolean isOptimisticLock(PersistenceException e) {
        if (e instanceof OptimisticLockException) {
            return true;
        } else if (e instanceof RollbackException && e.getCause() instanceof OptimisticLockException) {
            return true;
        }
        return false;
    }
}
