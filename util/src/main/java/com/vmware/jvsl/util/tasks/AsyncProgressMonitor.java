/*
 * Receives each task info snapshot; the returned future signals when the next snapshot may be
 * delivered.
 */
package com.vmware.jvsl.util.tasks;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.concurrent.CompletableFuture;

/**
 * This interface allows Observers of a Task to be notified of task updates.
 *
 */
public interface AsyncProgressMonitor<TaskInfo> {

	CompletableFuture<Void> taskUpdated(ManagedObjectReference taskRef, TaskInfo taskInfo);	
}
