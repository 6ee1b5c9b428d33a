/*
 * Sends each transaction callback out to a list of interceptors, so several can sit behind the
 * single interceptor slot of HmsJpaTransactionManager, and init registers the dispatcher with the
 * autowired manager. Begin is delivered in list order and every later phase in reverse, so the
 * first interceptor to start is the last to finish. A RuntimeException from one interceptor is
 * logged and the rest still run, so no callback failure reaches the manager.
 */
package com.vmware.jvsl.persistence.transaction;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class TransactionInterceptorDispatcher implements TransactionInterceptor {

    private static final Logger LOG = LoggerFactory.getLogger(TransactionInterceptorDispatcher.class.getName());

    @Autowired
    private HmsJpaTransactionManager transactionManager;
    private List<TransactionInterceptor> interceptors;

    /**
     * The list is stored as given, without a copy, and its order fixes the dispatch order.
     */
    public TransactionInterceptorDispatcher(List<TransactionInterceptor> interceptors) {
        this.interceptors = interceptors;
    }

    private void init() {
        // Throws IllegalStateException if the manager already has an interceptor.
        transactionManager.setInterceptor(this);
    }

    @Override
    public void afterTransactionBegin(TransactionContext txContext) {
        // With interceptors [A, B, C], begin calls A, B, C, while every later phase calls C, B, A.
        for (int i = 0, size = interceptors.size(); i < size; i++) {
            try {
                interceptors.get(i).afterTransactionBegin(txContext);
            } catch (RuntimeException e) {
                LOG.error("interceptor " + interceptors.get(i) + " failed to process afterTransactionBegin", e);
            }
        }
    }

    @Override
    public void beforeTransactionCommit(TransactionContext txContext) {
        // invoke in reverse order
        for (int i = interceptors.size() - 1; i >= 0; i--) {
            // Because the exception is caught here, an interceptor that fails in
            // beforeTransactionCommit cannot stop the commit: the manager never sees the
            // exception.
            try {
                interceptors.get(i).beforeTransactionCommit(txContext);
            } catch (RuntimeException e) {
                LOG.error("interceptor " + interceptors.get(i) + " failed to process beforeTransactionCommit", e);
            }
        }
    }

    @Override
    public void afterTransactionCommit(TransactionContext txContext) {
        // invoke in reverse order
        for (int i = interceptors.size() - 1; i >= 0; i--) {
            try {
                interceptors.get(i).afterTransactionCommit(txContext);
            } catch (RuntimeException e) {
                LOG.error("interceptor " + interceptors.get(i) + " failed to process afterTransactionCommit", e);
            }
        }
    }

    @Override
    public void afterTransactionRollback(TransactionContext txContext) {
        // invoke in reverse order
        for (int i = interceptors.size() - 1; i >= 0; i--) {
            try {
                interceptors.get(i).afterTransactionRollback(txContext);
            } catch (RuntimeException e) {
                LOG.error("interceptor " + interceptors.get(i) + " failed " + "to process afterTransactionRollback", e);
            }
        }
    }

    @Override
    public void afterTransactionCompletion(TransactionContext txContext) {
        // invoke in reverse order
        for (int i = interceptors.size() - 1; i >= 0; i--) {
            try {
                interceptors.get(i).afterTransactionCompletion(txContext);
            } catch (RuntimeException e) {
                LOG.error("interceptor " + interceptors.get(i) + " failed " + "to process afterTransactionCompletion", e);
            }
        }
    }
}
