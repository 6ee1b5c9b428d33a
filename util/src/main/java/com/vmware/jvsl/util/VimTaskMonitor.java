/*
 * Tracks one or more vSphere tasks by polling them until each finishes, and keeps the last
 * TaskInfo seen for every task so callers can read its state, result or error afterward. Callers
 * register tasks with addTask and then call waitForCompletion, which loops over the active tasks,
 * stores each polled TaskInfo keyed by the task's reference value, fires progress callbacks for
 * tasks still running and drops finished ones. When an update timeout is set, a task is also
 * dropped once neither its state nor its progress has changed for that long. The sleep between
 * rounds grows with the elapsed time, unless a polling failure is pending, in which case the
 * failure handler supplies it. The static waitForTask helpers build a fresh monitor for a single
 * task, and adaptHbrTask lets replica tasks go through the same loop.
 */
package com.vmware.jvsl.util;

import com.vmware.vim.binding.vim.CustomFieldsManager;
import com.vmware.vim.binding.vim.Task;
import com.vmware.vim.binding.vim.TaskInfo;
import com.vmware.vim.binding.vim.fault.InvalidState;
import com.vmware.vim.binding.vim.fault.OutOfBounds;
import com.vmware.vim.binding.vmodl.LocalizableMessage;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.NotImplemented;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.core.Future;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VimTaskMonitor {

    /**
     * Keeps a task together with its optional progress callback so that waitForCompletion can
     * notify the right callback for each polled task.
     */
    private static class TaskProgressActionPair {
        private Task task;
        private ProgressUpdateCallback progressAction;

        public TaskProgressActionPair(Task task, ProgressUpdateCallback progressAction) {
            this.task = task;
            this.progressAction = progressAction;
        }

        public Task getTask() {
            return task;
        }

        public void setTask(Task task) {
            this.task = task;
        }

        public ProgressUpdateCallback getProgressAction() {
            return progressAction;
        }

        public void setProgressAction(ProgressUpdateCallback progressAction) {
            this.progressAction = progressAction;
        }
    }

    /**
     * Called once per polling round for a task that is still queued or running. It gets the task's
     * progress, or 0 when the TaskInfo carries none.
     */
    public interface ProgressUpdateCallback {
        public void progressUpdated(int progress);
    }

    private static final Logger LOG = LoggerFactory.getLogger(VimTaskMonitor.class);
    private static final int BASE_TASK_CHECK_INTERVAL_MILLIS = 100;
    private static final int MAX_TASK_CHECK_INTERVAL_MILLIS = 60 * 1000;
    /**
     * Tasks still being polled. waitForCompletion removes entries by index, so the list is only
     * safe to change between polling rounds.
     */
    private final List<TaskProgressActionPair> activeTaskList = new ArrayList<>();
    /**
     * Last TaskInfo polled per task reference value. Entries are kept after a task finishes, and
     * the getters read from this map.
     */
    private final Map<String,TaskInfo> taskInfoMap = new HashMap<>();
    /**
     * Milliseconds without any state or progress change after which a task counts as finished.
     * Null turns the check off.
     */
    private Integer taskUpdateTimeout = null;
    /**
     * Time of the last observed state change (and, in the next map, progress change) per task
     * reference value. Only checkForTaskUpdateTimeout uses them.
     */
    private final Map<String,Date> stateChangeMap = new HashMap<>();
    private final Map<String,Date> progressChangeMap = new HashMap<>();
    /**
     * Non-null exactly while a polling failure is pending. trackFailure creates it, and
     * clearFailures drops it after the next task is read successfully.
     */
    protected TaskProcessingFailureHandler processingFailureHandler;
    /**
     * Sleep used for the current round. It starts at the 100 ms base and is recomputed before
     * every sleep.
     */
    private long waitTaskSleepTimeout = BASE_TASK_CHECK_INTERVAL_MILLIS;

    /**
     * Waits for the task with the given reference and returns its task info.
     *
     * @param vmomiClient
     * @param taskRef
     * @throws InterruptedException
     * @throws ExecutionException
     */
    public static TaskInfo waitForTask(Client vmomiClient, ManagedObjectReference taskRef)
            throws InterruptedException, ExecutionException {
        return waitForTask(vmomiClient, taskRef, null);
    }

    /**
     * Waits for the task with the given reference and returns its task info.
     *
     * @param vmomiClient
     * @param taskRef
     * @param taskUpdateTimeout
     * @throws InterruptedException
     * @throws ExecutionException
     */
    public static TaskInfo waitForTask(Client vmomiClient, ManagedObjectReference taskRef, Integer taskUpdateTimeout)
            throws InterruptedException, ExecutionException {
        // Turns the bare reference into a Task stub bound to the client so that the poll loop can
        // call getInfo on it.
        Task task = vmomiClient.createStub(Task.class, taskRef);
        return waitForTask(task, taskUpdateTimeout);
    }

    /**
     * Checks whether all the task infos are successful.
     * 
     * @param tasks
     */
    public static boolean areAllSuccessful(Collection<TaskInfo> tasks) {
        // An empty collection yields true, because nothing fails the check.
        for (TaskInfo taskInfo : tasks) {
            if (TaskInfo.State.success != taskInfo.state) {
                return false;
            }
        }

        return true;
    }

    /**
     * WaitForTask waits for the task to be executed and returns the task info.
     *
     * @param task
     *            The task to wait for
     * @throws InterruptedException
     * @throws ExecutionException
     */
    public static TaskInfo waitForTask(Task task) throws InterruptedException, ExecutionException {
        return waitForTask(task, (Integer) null);
    }

    public static TaskInfo waitForTask(Task task, ProgressUpdateCallback progressAction)
            throws InterruptedException, ExecutionException {
        return waitForTask(task, progressAction, null);
    }

    public static TaskInfo waitForTask(Task task, Integer taskUpdateTimeout) throws InterruptedException, ExecutionException {
        return waitForTask(task, null, taskUpdateTimeout);
    }

    /**
     * Uses a new monitor for each call, so the timeout is set before the task is added and no
     * state is shared between calls. On a timeout the returned info is the last one polled, and
     * that info may still show a running state.
     */
    public static TaskInfo waitForTask(Task task, ProgressUpdateCallback progressAction, Integer taskUpdateTimeout)
            throws InterruptedException, ExecutionException {
        VimTaskMonitor taskMonitor = new VimTaskMonitor();
        taskMonitor.taskUpdateTimeout=taskUpdateTimeout;
        taskMonitor.addTask(task, progressAction);
        taskMonitor.waitForCompletion();
        return taskMonitor.getTaskInfo(task);
    }

    public void addTask(Task task) {
        addTask(task, null);
    }

    public void addTask(Task task, ProgressUpdateCallback progressAction) {
        activeTaskList.add(new TaskProgressActionPair(task, progressAction));
    }

    /**
     * Reports a timeout only when both the state and the progress have stayed unchanged for longer
     * than taskUpdateTimeout. For example, with a timeout of 5000, a state unchanged since t=0 and
     * progress unchanged since t=2000, at t=6000 only the state test passes, so the method returns
     * false until after t=7000.
     */
    private boolean checkForTaskUpdateTimeout(Task task, TaskInfo previousTaskInfo, TaskInfo taskInfo) {
        if (taskUpdateTimeout==null) {
            // task timeout is disabled
            return false;
        }

        // check state change
        boolean stateChangeTimedout = false;

        String taskMoId = task._getRef().getValue();
        Date now  = new Date();

        // The first poll (previousTaskInfo null) or any state change restarts the state clock.
        if (previousTaskInfo==null || !taskInfo.getState().equals(previousTaskInfo.getState())) {
            stateChangeMap.put(taskMoId, now);
        } else {
            // no state change happened yet, check if the change is outside the configured timeout
            Date lastStateChangeTime = stateChangeMap.get(taskMoId);
            if (lastStateChangeTime!=null) {
                if (now.after(new Date(lastStateChangeTime.getTime() + taskUpdateTimeout))) {
                    stateChangeTimedout = true;
                }
            }
        }

        // check progress change
        boolean progressChangeTimedout = false;

        // Restarts the progress clock on the first poll, when progress appears or disappears (the
        // != between the two null tests acts as an XOR), or when both values are present and
        // differ.
        if (previousTaskInfo==null 
                || taskInfo.getProgress() != null != (previousTaskInfo.getProgress()!=null) 
                || (taskInfo.getProgress()!=null && !taskInfo.getProgress().equals(previousTaskInfo.getProgress()))) {
            progressChangeMap.put(taskMoId, now);
        } else {
            // no progress change happened yet for the task, check if the change is outside the configured timeout
            Date lastProgressChangeTime = progressChangeMap.get(taskMoId);
            if (lastProgressChangeTime!=null) {
                if (now.after(new Date(lastProgressChangeTime.getTime() + taskUpdateTimeout))) {
                    progressChangeTimedout = true;
                }
            }
        }

        // timed out only if there is neither progress nor state change
        if (stateChangeTimedout 
                && progressChangeTimedout ) {
            return true;
        }

        return false;
    }

    /**
     * Returns only once every added task has reached success or error, or has hit the update
     * timeout. Each round reads every active task once. A RuntimeException that the failure
     * handler rejects is rethrown and ends the wait.
     */
    public void waitForCompletion() throws InterruptedException, ExecutionException {
        final long taskStartTime = System.currentTimeMillis();

        while (true) {
            ArrayList<Integer> finishedTaskList = new ArrayList<>();

            for (int i = 0; i < activeTaskList.size(); i++) {
                TaskProgressActionPair taskProgressActionPair = activeTaskList.get(i);

                Task task = taskProgressActionPair.getTask();
                ProgressUpdateCallback progressAction = taskProgressActionPair.getProgressAction();

                try {
                    TaskInfo taskInfo = task.getInfo();
                    // put returns the info stored by the previous round, or null on the first
                    // poll, and the timeout check compares against it.
                    TaskInfo previousTaskInfo = taskInfoMap.put(task._getRef().getValue(), taskInfo);

                    String taskState = taskInfo.getState().toString();
                    // Only success and error end a task. Queued and running tasks keep being
                    // polled.
                    boolean taskFinished = taskState.equals(TaskInfo.State.success.toString())
                            || taskState.equals(TaskInfo.State.error.toString());

                    boolean taskUpdateTimedOut = checkForTaskUpdateTimeout(task, previousTaskInfo, taskInfo);

                    if (taskFinished || taskUpdateTimedOut) {
                        // Records the index rather than removing the task now, so that the loop's
                        // indices over activeTaskList stay valid during the round.
                        finishedTaskList.add(i);
                    } else { // still running
                        if (progressAction != null) {
                            Integer progress = taskInfo.getProgress();
                            progressAction.progressUpdated(progress != null ? progress.intValue() : 0);
                        }
                    }

                } catch (RuntimeException e) {
                    // Creates the failure handler on the first failure. Later failures reuse it
                    // until a task is read successfully.
                    trackFailure();
                    if (processingFailureHandler.failureHandled(e)) {
                        LOG.debug("Error processing the info of task(s) " + getActiveTaskRefValues() + ". Retrying...", e);
                        // remember the failure and retry on the next poll
                        break;
                    } else {
                        LOG.warn("Cannot handle failures while waiting for a task(s) " + getActiveTaskRefValues() + " to finish", e);
                        throw e;
                    }
                }
                // Reached only after a task was read without error. Dropping the handler here
                // returns the next sleep to the elapsed-time backoff.
                clearFailures();
            }
            // Removes indices from highest to lowest so that each removal does not shift the
            // positions still to be removed. For example, with finished indices [0, 2], index 2
            // goes first and index 0 then still points to the right task.
            for (int j=finishedTaskList.size(); j>0; j--) {
                int taskToRemoveIndex = finishedTaskList.get(j-1);
                activeTaskList.remove(taskToRemoveIndex);
            }

            if (activeTaskList.size() <= 0) {
                break;
            }

            // A pending failure makes the handler choose the retry delay. Otherwise the delay
            // follows getTaskWaitTimeout.
            if (hasFailure()) {
                waitTaskSleepTimeout = processingFailureHandler.getTaskWaitTimeout();
            } else {
                waitTaskSleepTimeout = getTaskWaitTimeout(System.currentTimeMillis() - taskStartTime);
            }
            Thread.sleep(waitTaskSleepTimeout);
        }
    }

    protected void trackFailure() {
        if (processingFailureHandler == null) {
            processingFailureHandler = new TaskProcessingFailureHandler();
        }
    }

    private void clearFailures() {
        processingFailureHandler = null;
    }

    private boolean hasFailure() {
        if (processingFailureHandler != null) {
            return true;
        }
        return false;
    }

    private List<String> getActiveTaskRefValues() {
        List<String> result = new ArrayList<String>();
        for (TaskProgressActionPair taskEntry : activeTaskList) {
            result.add(taskEntry.getTask()._getRef().getValue());
        }
        return result;
    }

    /**
     * These three getters need the task to have been polled at least once, because getTaskInfo
     * returns null for a reference that is not in the map.
     */
    public TaskInfo.State getState(Task task) {
        return getTaskInfo(task).getState();
    }

    public Object getResult(Task task) {
        return getTaskInfo(task).getResult();
    }

    public Exception getError(Task task) {
        return getTaskInfo(task).getError();
    }

    /**
     * Looks up by reference value, so any Task object with the same reference finds the same
     * entry.
     */
    public TaskInfo getTaskInfo(Task task) {
        return taskInfoMap.get(task._getRef().getValue());
    }

    /**
     * Returns the map's live values view, so it reflects later polls by this monitor.
     */
    public Collection<TaskInfo> getTaskInfos() {
        return taskInfoMap.values();
    }

    /**
     * get the wait amount of time as 10% of the overall running time,
     * at least 100 ms and at most 1 minute
     * 
     * @param taskOverallRunningTime
     */
    private int getTaskWaitTimeout(long taskOverallRunningTime) {
        // Clamps 10% of the elapsed time to between 100 ms and 60 s. For example, 30 ms elapsed
        // gives 3 and then 100, 5000 ms gives 500, and 1,200,000 ms gives 120,000, which is capped
        // to 60,000.
        return Math.max(BASE_TASK_CHECK_INTERVAL_MILLIS,
                Math.min((int) (taskOverallRunningTime * 0.1), MAX_TASK_CHECK_INTERVAL_MILLIS));
    }

    /**
     * Wraps a replica task as a vim Task so that the monitor can poll it. Only _getRef, getInfo
     * and cancel delegate to the wrapped task. Every other operation throws NotImplemented, or
     * sets it on the future in the asynchronous forms.
     */
    public static Task adaptHbrTask(final com.vmware.vim.binding.hbr.replica.Task task) {
        return new Task() {

            public void setState(TaskInfo.State state, Object result, Exception fault, Future<Void> future) {
                future.setException(new NotImplemented());
            }

            public void setState(TaskInfo.State state, Object result, Exception fault) throws InvalidState {
                throw new NotImplemented();
            }

            public void setCustomValue(String key, String value, Future<Void> future) {
                future.setException(new NotImplemented());
            }

            public void setCustomValue(String key, String value) {
                throw new NotImplemented();
            }

            public void getValue(Future<CustomFieldsManager.Value []> future) {
                future.setException(new com.vmware.vim.binding.vmodl.fault.NotImplemented());
            }

            public CustomFieldsManager.Value[] getValue() {
                throw new com.vmware.vim.binding.vmodl.fault.NotImplemented();
            }

            public void getAvailableField(Future<CustomFieldsManager.FieldDef []> future) {
                future.setException(new NotImplemented());
            }

            public CustomFieldsManager.FieldDef[] getAvailableField() {
                throw new NotImplemented();
            }

            public ManagedObjectReference _getRef() {
                return task._getRef();
            }

            // Runs the synchronous getInfo on the calling thread, then completes the future. An
            // exception from the conversion propagates to the caller instead of reaching the
            // future.
            public void getInfo(Future<TaskInfo> future) {
                TaskInfo result = getInfo();
                future.set(result);
            }

            // Builds a new vim TaskInfo on every call by copying progress, error, result and the
            // cancel flags from the replica info.
            public TaskInfo getInfo() {
                TaskInfo result = new TaskInfo();
                com.vmware.vim.binding.hbr.replica.TaskInfo original = task.getInfo();
                // Maps each replica state onto the vim state of the same name. Any other value
                // leaves the result's state as the new TaskInfo holds it.
                switch (original.getState()) {
                case queued: 
                    result.setState(TaskInfo.State.queued);
                    break;
                case running: 
                    result.setState(TaskInfo.State.running);
                    break;
                case success: 
                    result.setState(TaskInfo.State.success);
                    break;
                case error:
                    result.setState(TaskInfo.State.error);
                    break;
                }
                result.setProgress(original.getProgress());
                result.setError(original.getError());
                result.setResult(original.getResult());
                result.setCancelable(original.isCancelable());
                result.setCancelled(original.isCanceled());

                return result;
            }

            public void cancel(Future<Void> future) {
                task.cancel(future);
            }

            // Converts the replica InvalidState into the vim InvalidState that this interface
            // declares.
            public void cancel() throws InvalidState {
                try {
                    task.cancel();
                } catch (com.vmware.vim.binding.hbr.replica.fault.InvalidState e) {
                    throw new InvalidState();
                }
            }

            public void UpdateProgress(int newProgress, Future<Void> future) {
                future.setException(new NotImplemented());
            }

            public void UpdateProgress(int newProgress) throws InvalidState, OutOfBounds {
                throw new NotImplemented();
            }

            public void UpdateDescription(LocalizableMessage description, Future<Void> future) {
                future.setException(new NotImplemented());
            }

            public void UpdateDescription(LocalizableMessage description) {
                throw new NotImplemented();
            }
        };
    }

}
