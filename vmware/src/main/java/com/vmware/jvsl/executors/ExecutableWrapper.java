package com.vmware.jvsl.executors;

/**
 * Interface for wrapping both runnables and callables on behalf of an
 * {@link ExecutorService}.
 */
public interface ExecutableWrapper extends RunnableWrapper, CallableWrapper {
}
