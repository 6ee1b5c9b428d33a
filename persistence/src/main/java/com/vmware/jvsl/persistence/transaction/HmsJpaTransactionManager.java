/*
 * Extends Spring's JPA transaction manager so that each transaction it begins gets a
 * TransactionContextImpl bound to the beginning thread, and a single optional
 * TransactionInterceptor hears about begin, commit, rollback and completion. The context is
 * created after the superclass begins, read back from the thread-local for commit and rollback,
 * and unbound at cleanup, which restores any context it displaced.
 */
package com.vmware.jvsl.persistence.transaction;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.orm.jpa.JpaTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.support.DefaultTransactionStatus;

/**
 * This class extends Spring's {@link JpaTransactionManager} by providing
 * capabilities of tracking transactions on a per-thread basis. It provides a
 * pointer to the {@link TransactionContext} object unique to the current
 * thread's current transaction.
 * 
 */
public class HmsJpaTransactionManager extends JpaTransactionManager {
    private static final Logger LOG = LoggerFactory.getLogger(HmsJpaTransactionManager.class.getName());

    /**
     * One per transaction; it remembers the thread that bound it and the context it displaced, and
     * keeps its data in a plain HashMap protected only by the owner-thread check.
     */
    public static class TransactionContextImpl extends TransactionContext {
        private Thread ownerThread;
        private TransactionContext prev;
        private Map<Object, Object> data = new HashMap<Object, Object>();

        public void bindToThread() {
            // Saving the displaced context makes binding stack-like: binding B while A is current,
            // then unbinding B, leaves A current again.
            prev = txContextThreadLocal.get();
            if (prev != null) {
                LOG.warn("Nested transaction detected", new Exception());
            }
            txContextThreadLocal.set(this);
            // Until this runs ownerThread is null, so putData and getData throw for every caller.
            ownerThread = Thread.currentThread();
        }

        public void unbindFromThread() {
            // Restores the displaced context, or null if there was none, and drops the stored
            // data; ownerThread stays set.
            txContextThreadLocal.set(prev);
            data.clear();
        }

        @Override
        public Object putData(Object key, Object value) {
            if (ownerThread != Thread.currentThread()) {
                throw new IllegalStateException("Caller thread is not the owner of this "
                        + TransactionContext.class.getSimpleName() + " object.");
            }
            return data.put(key, value);
        }

        @Override
        public Object getData(Object key) {
            if (ownerThread != Thread.currentThread()) {
                throw new IllegalStateException("Caller thread is not the owner of this "
                        + TransactionContext.class.getSimpleName() + " object.");
            }
            return data.get(key);
        }

    }

    protected TransactionInterceptor interceptor;

    /**
     * Only one interceptor is accepted and a second call throws, so several listeners must sit
     * behind one, as TransactionInterceptorDispatcher does.
     */
    public void setInterceptor(TransactionInterceptor interceptor) {
        if (this.interceptor != null) {
            throw new IllegalStateException(TransactionInterceptor.class.getSimpleName() + " already set");
        }
        this.interceptor = interceptor;
    }

    @Override
    protected void doBegin(Object transaction, TransactionDefinition definition) {
        LOG.trace("beforeBegin");
        // The context is bound only after the superclass has begun; if that throws, nothing is
        // bound.
        super.doBegin(transaction, definition);
        TransactionContextImpl ctx = new TransactionContextImpl();
        ctx.bindToThread();
        LOG.trace("afterBegin");
        if (interceptor != null) {
            interceptor.afterTransactionBegin(ctx);
        }
    }

    @Override
    protected void doCommit(DefaultTransactionStatus status) {
        LOG.trace("beforeCommit");
        if (interceptor != null) {
            // This runs before super.doCommit, so an exception thrown from it propagates and skips
            // the commit.
            interceptor.beforeTransactionCommit(TransactionContextImpl.currentTransactionContext());
        }
        super.doCommit(status);
        LOG.trace("afterCommit");
        if (interceptor != null) {
            interceptor.afterTransactionCommit(TransactionContextImpl.currentTransactionContext());
        }
    }

    @Override
    protected void doRollback(DefaultTransactionStatus status) {
        LOG.trace("beforeRollback");
        super.doRollback(status);
        LOG.trace("afterRollback");
        if (interceptor != null) {
            interceptor.afterTransactionRollback(TransactionContextImpl.currentTransactionContext());
        }
    }

    @Override
    protected void doCleanupAfterCompletion(Object transaction) {
        // The context is read before superclass cleanup, and the nested finally blocks make sure
        // the completion callback and the unbinding both run even if the superclass cleanup
        // throws.
        TransactionContextImpl ctx = (TransactionContextImpl) TransactionContextImpl.currentTransactionContext();
        try {
            try {
                super.doCleanupAfterCompletion(transaction);
            } finally {
                LOG.trace("afterCleanup");
                if (interceptor != null) {
                    interceptor.afterTransactionCompletion(ctx);
                }
            }
        } finally {
            // unbind the context even if the interceptor throws
            cleanup(ctx);
        }
    }

    private void cleanup(TransactionContextImpl ctx) {
        if (ctx != null) {
            ctx.unbindFromThread();
        }
    }

}
