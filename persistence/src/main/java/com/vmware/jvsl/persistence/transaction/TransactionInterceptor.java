/*
 * Callbacks that HmsJpaTransactionManager invokes at each transaction phase, each one receiving
 * the context bound to that transaction.
 */
package com.vmware.jvsl.persistence.transaction;

public interface TransactionInterceptor {
    public void afterTransactionBegin(TransactionContext txContext);

    public void beforeTransactionCommit(TransactionContext txContext);

    public void afterTransactionCommit(TransactionContext txContext);

    public void afterTransactionRollback(TransactionContext txContext);

    public void afterTransactionCompletion(TransactionContext txContext);
}
